package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.observability.api.memory.IMemoryMonitored;

import java.util.HashSet;
import java.util.Set;

/**
 * An object whose memory statistic is built with a collector shared by the whole visit, so that a
 * block referenced from several places is only counted once.
 */
public interface IInternalMemoryMonitored extends IMemoryMonitored {

	/**
	 * Builds the statistic of this object.
	 *
	 * @param blockIdsCollector the collector of the blocks already visited
	 * @return the statistic
	 */
	AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector);

	/** Builds the statistic of this object with a fresh collector. */
	@Override
	default AMemoryStatistic getMemoryStatistic() {
		return getMemoryStatistic(newCollector());
	}

	/** @return a new collector that accepts each block id once */
	static IMemoryCollector newCollector() {
		final Set<Long> visited = new HashSet<>();
		return blockId -> {
			synchronized (visited) {
				return visited.add(blockId);
			}
		};
	}

	/** Remembers the blocks already visited during one statistic computation. */
	@FunctionalInterface
	interface IMemoryCollector {

		/**
		 * @param blockId the id of a block
		 * @return true the first time the block is seen, false afterwards
		 */
		boolean canVisit(long blockId);
	}
}
