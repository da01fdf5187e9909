package com.ixdaro.tech.numalib.private_.platform.win;

import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinNT;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The processors of a Windows machine: processor ids are numbered across the processor groups,
 * each with its NUMA node.
 */
public final class ProcessorInformationHolder {

	/** Processor id of each (group, index in group) pair, key {@code group << 16 | index}. */
	private final Map<Integer, Integer> processorIds = new HashMap<>();
	private final Map<Integer, Integer> nodeOfProcessor = new HashMap<>();
	private final Set<Integer> nodes = new TreeSet<>();
	private int physicalCoreCount;

	private ProcessorInformationHolder() {
	}

	/**
	 * Reads the processor topology.
	 *
	 * @param kernel32 the kernel library (the topology is read through the Kernel32 utilities)
	 * @return the topology
	 */
	public static ProcessorInformationHolder build(final ExtendedKernel32 kernel32) {
		final ProcessorInformationHolder holder = new ProcessorInformationHolder();
		for (final WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX info : Kernel32Util
				.getLogicalProcessorInformationEx(WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationProcessorCore)) {
			final WinNT.PROCESSOR_RELATIONSHIP core = (WinNT.PROCESSOR_RELATIONSHIP) info;
			holder.physicalCoreCount++;
			for (final WinNT.GROUP_AFFINITY affinity : core.groupMask) {
				forEachBit(affinity, index -> holder.processorIds.computeIfAbsent((affinity.group << 16) | index,
						k -> holder.processorIds.size()));
			}
		}
		for (final WinNT.SYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX info : Kernel32Util
				.getLogicalProcessorInformationEx(WinNT.LOGICAL_PROCESSOR_RELATIONSHIP.RelationNumaNode)) {
			final WinNT.NUMA_NODE_RELATIONSHIP node = (WinNT.NUMA_NODE_RELATIONSHIP) info;
			holder.nodes.add(node.nodeNumber);
			final WinNT.GROUP_AFFINITY affinity = node.groupMask;
			forEachBit(affinity, index -> {
				final Integer processor = holder.processorIds.get((affinity.group << 16) | index);
				if (processor != null) {
					holder.nodeOfProcessor.put(processor, node.nodeNumber);
				}
			});
		}
		if (holder.nodes.isEmpty()) {
			holder.nodes.add(0);
		}
		return holder;
	}

	private static void forEachBit(final WinNT.GROUP_AFFINITY affinity, final java.util.function.IntConsumer action) {
		final long mask = affinity.mask.longValue();
		for (int bit = 0; bit < Long.SIZE; bit++) {
			if ((mask & (1L << bit)) != 0) {
				action.accept(bit);
			}
		}
	}

	/** @return the processor ids */
	public Set<Integer> getProcessors() {
		return Collections.unmodifiableSet(new TreeSet<>(this.processorIds.values()));
	}

	/** @return the NUMA node numbers */
	public Set<Integer> getNUMANodes() {
		return Collections.unmodifiableSet(this.nodes);
	}

	/** @return the number of physical cores */
	public int getPhysicalCoreCount() {
		return this.physicalCoreCount;
	}

	/**
	 * @param group the processor group
	 * @param index the index of the processor in the group
	 * @return the processor id
	 */
	public int getProcessorId(final int group, final int index) {
		final Integer id = this.processorIds.get((group << 16) | index);
		if (id == null) {
			throw new IllegalArgumentException("Unknown processor " + index + " of group " + group);
		}
		return id;
	}

	/**
	 * @param processorId a processor id
	 * @return its NUMA node
	 */
	public int getNumaNode(final int processorId) {
		return this.nodeOfProcessor.getOrDefault(processorId, 0);
	}

	@Override
	public String toString() {
		return "ProcessorInformationHolder[processors=" + this.processorIds.size() + ", nodes=" + this.nodes
				+ ", physicalCores=" + this.physicalCoreCount + "]";
	}
}
