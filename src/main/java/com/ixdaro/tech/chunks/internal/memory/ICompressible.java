package com.ixdaro.tech.chunks.internal.memory;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;

/** A structure whose memory can be compacted (or released) by tasks run on its NUMA nodes. */
public interface ICompressible {

	/**
	 * Collects the tasks compressing this structure.
	 *
	 * @param destroyOnly true to only release what is no longer used, without compacting
	 * @return the tasks to run, grouped by the NUMA node of the memory they touch
	 */
	ATasksPerNumaNode compress(boolean destroyOnly);
}
