package com.ixdaro.tech.partitioning.internal;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.function.ToIntFunction;

/**
 * A partition id mapper, which computes a partition identifier for the current value on a cursor.
 */
@FunctionalInterface
public interface IPartitionMapper extends ToIntFunction<IPositionalReader> {

	/**
	 * Returns the identifier of the current partition.
	 *
	 * @param reader Cursor to evaluate.
	 *
	 * @return The identifier of the partition.
	 *
	 * @see IPartitioning#getPartitionId(IPositionalReader)
	 */
	int getPartitionId(IPositionalReader reader);

	/**
	 * Lets a mapper be used wherever a ToIntFunction over readers is expected. Implementations
	 * override getPartitionId, which this only forwards to.
	 */
	@Override
	default int applyAsInt(final IPositionalReader value) {
		return getPartitionId(value);
	}
}
