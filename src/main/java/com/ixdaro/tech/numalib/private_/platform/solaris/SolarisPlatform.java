/*
 * Implements the platform operations on Solaris by calling libc and liblgrp through JNA. The
 * singleton's constructor reads the locality-group hierarchy once, with the OS view. It keeps the
 * root's direct children as the NUMA nodes, so node i means group nodes[i]. Topology queries
 * translate between node indices and group ids through that array. Memory methods map anonymous
 * private memory with mmap and adjust it with madvise and munmap. Native failures become
 * exceptions carrying errno, while node lookups return -1.
 */
package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.private_.jna.impl.EnumTypeMapper;
import com.ixdaro.tech.numalib.private_.jna.impl.SaferNative;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Arrays;
import java.util.Map;

/**
 * Solaris platform through JNA: the NUMA nodes are the leaf locality groups of liblgrp, memory is
 * mapped with libc.
 */
public final class SolarisPlatform implements IPlatform {

	/**
	 * Set once under the class lock in getInstance; volatile so a thread that reads it non-null
	 * also sees the fully built fields.
	 */
	private static volatile SolarisPlatform instance;

	/** libc function not in {@link CLibrary}. */
	interface CpuLibrary extends Library {
		int getcpuid();
	}

	private final CLibrary c;
	private final CpuLibrary cpu;
	private final LgrpLibrary lgrp;
	private final long cookie;
	/** The locality group of each node. */
	private final int[] nodes;

	private SolarisPlatform() {
		// libc is loaded under two interfaces, and getcpuid is reached through CpuLibrary; liblgrp
		// is loaded with an EnumTypeMapper, since its methods take the lgrp_* enums.
		this.c = SaferNative.loadLibrary(CLibrary.LIBRARY_NAME, CLibrary.class, Map.of());
		this.cpu = SaferNative.loadLibrary(CLibrary.LIBRARY_NAME, CpuLibrary.class, Map.of());
		this.lgrp = SaferNative.loadLibrary(LgrpLibrary.LIBRARY_NAME, LgrpLibrary.class,
				Map.of(Library.OPTION_TYPE_MAPPER, new EnumTypeMapper()));
		// The cookie names this snapshot of the hierarchy and is passed to every later lgrp query.
		this.cookie = this.lgrp.lgrp_init(lgrp_view.LGRP_VIEW_OS);
		final int root = this.lgrp.lgrp_root(this.cookie);
		final int count = this.lgrp.lgrp_nlgrps(this.cookie);
		final int[] children = new int[count];
		// The buffer holds as many entries as there are groups, so any child list fits; the call
		// returns how many children it wrote.
		final int childCount = this.lgrp.lgrp_children(this.cookie, root, children, count);
		// Example: a root with children 1 and 2 gives nodes [1, 2]; a root r with no children, or
		// a non-positive count, gives the single node [r].
		this.nodes = childCount > 0 ? Arrays.copyOf(children, childCount) : new int[] { root };
	}

	/** @return the platform, loaded on first call */
	public static IPlatform getInstance() {
		SolarisPlatform result = instance;
		if (result == null) {
			synchronized (SolarisPlatform.class) {
				result = instance;
				if (result == null) {
					// The second check under the lock stops two racing threads from each building
					// a platform.
					instance = result = new SolarisPlatform();
				}
			}
		}
		return result;
	}

	/**
	 * Linear search mapping a group id back to its node index, -1 when the group is not a node;
	 * with nodes [1, 2], group 2 maps to 1.
	 */
	private int nodeOfGroup(final int group) {
		for (int i = 0; i < this.nodes.length; i++) {
			if (this.nodes[i] == group) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public int getCurrentProcessorId() {
		return this.cpu.getcpuid();
	}

	@Override
	public long getCurrentProcessId() {
		return this.c.getpid();
	}

	@Override
	public int getNumaNode(final int processorId) {
		// The buffer is sized by the JVM processor count, and lgrp_cpus may report more CPUs than
		// that, so the inner loop is bounded by both.
		final int[] cpus = new int[getProcessorCount()];
		for (int i = 0; i < this.nodes.length; i++) {
			// HIERARCHY content also counts CPUs of descendant groups, so a CPU under a deeper
			// group is found under its top-level node.
			final int n = this.lgrp.lgrp_cpus(this.cookie, this.nodes[i], cpus, cpus.length, lgrp_content.LGRP_CONTENT_HIERARCHY);
			for (int j = 0; j < n && j < cpus.length; j++) {
				if (cpus[j] == processorId) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public int getCurrentNumaNode() {
		// Takes the home group of the calling thread and turns it into a node index, -1 when that
		// group is not a node.
		return nodeOfGroup(this.lgrp.lgrp_home(LgrpLibrary.P_LWPID, LgrpLibrary.P_MYID));
	}

	@Override
	public void setNumaNode(final int node) {
		// A negative node gives the current home group no affinity instead of a strong one; an
		// index past the array throws ArrayIndexOutOfBoundsException.
		final int group = node < 0 ? this.lgrp.lgrp_home(LgrpLibrary.P_LWPID, LgrpLibrary.P_MYID) : this.nodes[node];
		final lgrp_affinity affinity = node < 0 ? lgrp_affinity.LGRP_AFF_NONE : lgrp_affinity.LGRP_AFF_STRONG;
		if (this.lgrp.lgrp_affinity_set(LgrpLibrary.P_LWPID, LgrpLibrary.P_MYID, group, affinity) != 0) {
			throw new IllegalStateException("lgrp_affinity_set failed, errno " + Native.getLastError());
		}
	}

	@Override
	public int getNUMANodeCount() {
		return this.nodes.length;
	}

	@Override
	public boolean isNumaAvailable() {
		return this.nodes.length > 1;
	}

	@Override
	public int numaDistance(final int node1, final int node2) {
		// Node indices become group ids first; the result is the CPU-to-memory latency liblgrp
		// reports for that pair.
		return this.lgrp.lgrp_latency_cookie(this.cookie, this.nodes[node1], this.nodes[node2],
				lgrp_lat_between.LGRP_LAT_CPU_TO_MEM);
	}

	@Override
	public int getPointerNode(final long pointer) {
		final long[] values = new long[1];
		final int[] validity = new int[1];
		// Asks meminfo for the locality group of one address; -1 comes back if the call fails or
		// (validity & 2) is zero.
		if (this.c.meminfo(new long[] { pointer }, 1, new int[] { CLibrary.MEMINFO_VLGRP }, 1, values, validity) != 0
				|| (validity[0] & 2) == 0) {
			return -1;
		}
		return nodeOfGroup((int) values[0]);
	}

	@Override
	public long mmapAnon(final long size) {
		return map(size, 0);
	}

	private long map(final long size, final int extraFlags) {
		final long address = this.c.mmap(0L, size, CLibrary.PROT_READ | CLibrary.PROT_WRITE,
				CLibrary.MAP_PRIVATE | CLibrary.MAP_ANON | extraFlags, -1, 0L);
		// Only MAP_FAILED signals failure, reported as an OutOfMemoryError carrying the size and
		// errno.
		if (address == CLibrary.MAP_FAILED) {
			throw new OutOfMemoryError("mmap of " + size + " bytes failed, errno " + Native.getLastError());
		}
		return address;
	}

	@Override
	public void munmap(final long ptr, final long size) {
		if (this.c.munmap(ptr, size) != 0) {
			throw new IllegalStateException("munmap failed, errno " + Native.getLastError());
		}
	}

	@Override
	public long virtualAlloc(final long size, final boolean useHugePage) {
		// MAP_NORESERVE maps the range without reserving swap space for it.
		return map(size, CLibrary.MAP_NORESERVE);
	}

	@Override
	public void commit(final long ptr, final long size, final boolean useHugePage) {
		// MADV_WILLNEED asks the kernel to bring the range in ahead of use; a non-zero return
		// throws.
		if (this.c.madvise(ptr, size, CLibrary.MADV_WILLNEED) != 0) {
			throw new IllegalStateException("madvise failed, errno " + Native.getLastError());
		}
	}

	@Override
	public void decommit(final long ptr, final long size) {
		// MADV_FREE lets the kernel reclaim the pages while the mapping stays in place.
		if (this.c.madvise(ptr, size, CLibrary.MADV_FREE) != 0) {
			throw new IllegalStateException("madvise failed, errno " + Native.getLastError());
		}
	}

	@Override
	public long getAvailableVirtualMemory() {
		final CLibrary.rlimit limit = new CLibrary.rlimit();
		if (this.c.getrlimit(CLibrary.RLIMIT_VMEM, limit) != 0) {
			throw new IllegalStateException("getrlimit failed, errno " + Native.getLastError());
		}
		// A negative current limit is reported as Long.MAX_VALUE.
		return limit.rlim_cur < 0 ? Long.MAX_VALUE : limit.rlim_cur;
	}

	@Override
	public long[] getSupportedPageSizes() {
		// The first call, with a null buffer, returns the count; a negative count yields an empty
		// array, otherwise a second call fills the sized array.
		final int count = this.c.getpagesizes(null, 0);
		final long[] sizes = new long[Math.max(count, 0)];
		if (count > 0) {
			this.c.getpagesizes(sizes, count);
		}
		return sizes;
	}

	@Override
	public String toString() {
		return "SolarisPlatform[processors=" + getProcessorCount() + ", nodes=" + Arrays.toString(this.nodes) + "]";
	}
}
