/*
 * Gives the platform interface a Linux implementation by calling native libraries through JNA,
 * created once and shared through the lazily built singleton in getInstance. The constructor binds
 * libc twice, through CLibrary for mmap, munmap and madvise and through LibC for sched_getcpu and
 * getpagesize, and reads the base page size once for later alignment. Every NUMA method first
 * checks whether libnuma was kept and otherwise answers for node 0 alone. Memory methods all go
 * through map and advise, which turn native failures into Java errors that carry errno.
 */
package com.ixdaro.tech.numalib.internal.platform.linux;

import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.private_.jna.impl.SaferNative;
import com.ixdaro.tech.numalib.private_.platform.linux.CLibrary;
import com.ixdaro.tech.numalib.private_.platform.linux.HugetlbfsLib;
import com.ixdaro.tech.numalib.private_.platform.linux.NumaLibrary;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Linux platform through JNA: libc for memory mapping, libnuma for the NUMA topology and thread
 * placement, libhugetlbfs for the page sizes. libnuma and libhugetlbfs are optional: without
 * libnuma the machine is seen as one node, without libhugetlbfs the huge page sizes are read from
 * {@code /sys/kernel/mm/hugepages}.
 */
public final class LinuxPlatform implements IPlatform {

	private static final Logger LOGGER = Logger.getLogger(LinuxPlatform.class.getName());

	/** Local distance of a node to itself (ACPI SLIT convention). */
	private static final int LOCAL_DISTANCE = 10;

	/** Highest user-space address plus one on 64-bit Linux (47-bit address space). */
	private static final long USER_ADDRESS_SPACE = 1L << 47;

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly
	 * constructed platform.
	 */
	private static volatile LinuxPlatform instance;

	/** libc functions not in {@link CLibrary}. */
	interface LibC extends Library {
		int sched_getcpu();

		int getpagesize();
	}

	private final CLibrary c;
	private final LibC libc;
	private final NumaLibrary numa;
	private final HugetlbfsLib hugetlbfs;
	/**
	 * Base page size from getpagesize, used to align addresses in getPointerNode and as the base
	 * size in getSupportedPageSizes.
	 */
	private final long pageSize;

	private LinuxPlatform() {
		this.c = SaferNative.loadLibrary(CLibrary.LIBRARY_NAME, CLibrary.class, Collections.emptyMap());
		this.libc = SaferNative.loadLibrary(CLibrary.LIBRARY_NAME, LibC.class, Collections.emptyMap());
		final NumaLibrary numaLib = SaferNative.tryLoadLibrary(NumaLibrary.LIBRARY_NAME, NumaLibrary.class, Map.of());
		// A libnuma that loads but whose numa_available returns a negative value is dropped, so
		// the NUMA methods then take their single-node branch.
		this.numa = numaLib != null && numaLib.numa_available() >= 0 ? numaLib : null;
		this.hugetlbfs = SaferNative.tryLoadLibrary("hugetlbfs", HugetlbfsLib.class, Map.of());
		this.pageSize = this.libc.getpagesize();
		// The supplier builds the message only when CONFIG logging is enabled.
		LOGGER.config(() -> "Loaded " + this);
	}

	/** @return the platform, loaded on first call */
	public static IPlatform getInstance() {
		// Reads the volatile field once into a local; the second check under the class lock stops
		// two racing threads from each building an instance.
		LinuxPlatform result = instance;
		if (result == null) {
			synchronized (LinuxPlatform.class) {
				result = instance;
				if (result == null) {
					instance = result = new LinuxPlatform();
				}
			}
		}
		return result;
	}

	@Override
	public int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public int getCurrentProcessorId() {
		final int cpu = this.libc.sched_getcpu();
		if (cpu < 0) {
			throw new IllegalStateException("sched_getcpu failed, errno " + Native.getLastError());
		}
		return cpu;
	}

	@Override
	public long getCurrentProcessId() {
		return ProcessHandle.current().pid();
	}

	@Override
	public int getNumaNode(final int processorId) {
		if (this.numa == null) {
			return 0;
		}
		return this.numa.numa_node_of_cpu(processorId);
	}

	@Override
	public int getCurrentNumaNode() {
		return getNumaNode(getCurrentProcessorId());
	}

	@Override
	public void setNumaNode(final int node) {
		if (this.numa == null) {
			// Node 0 and -1 are accepted as no-ops, since there is nothing to bind to or unbind
			// from.
			if (node > 0) {
				throw new IllegalArgumentException("The node " + node + " does not exist: libnuma is not available, the machine is one node.");
			}
			return;
		}
		if (this.numa.numa_run_on_node(node) != 0) {
			throw new IllegalStateException("numa_run_on_node(" + node + ") failed, errno " + Native.getLastError());
		}
	}

	@Override
	public int getNUMANodeCount() {
		// numa_max_node gives the highest node id, so with nodes 0 and 1 it returns 1 and the
		// count is 2.
		return this.numa == null ? 1 : this.numa.numa_max_node() + 1;
	}

	@Override
	public boolean isNumaAvailable() {
		return this.numa != null;
	}

	@Override
	public int numaDistance(final int node1, final int node2) {
		if (this.numa != null) {
			return this.numa.numa_distance(node1, node2);
		}
		if (node1 != 0 || node2 != 0) {
			throw new IllegalArgumentException("The nodes " + node1 + " and " + node2 + " do not exist: the machine is one node.");
		}
		return LOCAL_DISTANCE;
	}

	@Override
	public int getPointerNode(final long pointer) {
		if (this.numa == null) {
			return 0;
		}
		// Page sizes on Linux are powers of two, so the mask clears the offset within the page;
		// with 4096, 0x12345 becomes 0x12000.
		final long[] pages = { pointer & -this.pageSize };
		final int[] status = new int[1];
		// No target nodes: only query where the page is.
		if (this.numa.numa_move_pages(0, 1, pages, null, status, 0) != 0) {
			return -1;
		}
		// A negative status is an error code for that page, reported as an unknown node.
		return status[0] >= 0 ? status[0] : -1;
	}

	@Override
	public long mmapAnon(final long size) {
		return map(size, 0);
	}

	/**
	 * Shared by mmapAnon and virtualAlloc; extraFlags is added to a private anonymous read/write
	 * mapping, which takes fd -1 and offset 0, and MAP_FAILED becomes an OutOfMemoryError.
	 */
	private long map(final long size, final int extraFlags) {
		final long address = this.c.mmap(0L, size, CLibrary.PROT_READ | CLibrary.PROT_WRITE,
				CLibrary.MAP_PRIVATE | CLibrary.MAP_ANONYMOUS | extraFlags, -1, 0L);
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
		// Linux backs anonymous pages on first touch: reserving is mapping without swap reservation.
		final long address = map(size, CLibrary.MAP_NORESERVE);
		if (useHugePage) {
			advise(address, size, CLibrary.MADV_HUGEPAGE);
		}
		return address;
	}

	@Override
	public void commit(final long ptr, final long size, final boolean useHugePage) {
		if (useHugePage) {
			advise(ptr, size, CLibrary.MADV_HUGEPAGE);
		}
		// Nothing is touched here; the range only receives advice, so pages are still backed when
		// first written.
		advise(ptr, size, CLibrary.MADV_WILLNEED);
	}

	@Override
	public void decommit(final long ptr, final long size) {
		// MADV_DONTNEED frees the pages of a private anonymous range while keeping it mapped;
		// later reads see zero-filled pages.
		advise(ptr, size, CLibrary.MADV_DONTNEED);
	}

	private void advise(final long ptr, final long size, final int advice) {
		if (this.c.madvise(ptr, size, advice) != 0) {
			throw new IllegalStateException("madvise(" + advice + ") failed, errno " + Native.getLastError());
		}
	}

	@Override
	public long getAvailableVirtualMemory() {
		// VmSize is in kB; with 2097152 kB in use the result is 2^47 minus 2^31 bytes.
		return USER_ADDRESS_SPACE - readStatusKb("VmSize:") * 1024L;
	}

	private static long readStatusKb(final String field) {
		try {
			for (final String line : Files.readAllLines(Path.of("/proc/self/status"))) {
				if (line.startsWith(field)) {
					// Turns a line like "VmSize:    123456 kB" into 123456 by cutting the field
					// name and unit and trimming spaces.
					return Long.parseLong(line.substring(field.length()).replace("kB", "").trim());
				}
			}
		} catch (final IOException e) {
			throw new IllegalStateException("Could not read /proc/self/status", e);
		}
		throw new IllegalStateException("No " + field + " in /proc/self/status");
	}

	@Override
	public long[] getSupportedPageSizes() {
		if (this.hugetlbfs != null) {
			// The first call, with no buffer, only gives the count; the second fills an array of
			// that size, and sorting puts the smallest size first.
			final int count = this.hugetlbfs.getpagesizes(null, 0);
			if (count > 0) {
				final long[] sizes = new long[count];
				this.hugetlbfs.getpagesizes(sizes, count);
				Arrays.sort(sizes);
				return sizes;
			}
		}
		// The sorted set keeps the base page size first and drops duplicates.
		final TreeSet<Long> sizes = new TreeSet<>();
		sizes.add(this.pageSize);
		final File[] dirs = new File("/sys/kernel/mm/hugepages").listFiles();
		if (dirs != null) {
			for (final File dir : dirs) {
				// hugepages-2048kB
				final String name = dir.getName();
				if (name.startsWith("hugepages-") && name.endsWith("kB")) {
					// "hugepages-2048kB" yields 2048, times 1024 is 2097152 bytes.
					sizes.add(Long.parseLong(name.substring("hugepages-".length(), name.length() - 2)) * 1024L);
				}
			}
		}
		final List<Long> list = List.copyOf(sizes);
		final long[] result = new long[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	@Override
	public String toString() {
		return "LinuxPlatform[processors=" + getProcessorCount() + ", numaNodes=" + getNUMANodeCount()
				+ ", libnuma=" + (this.numa != null) + ", libhugetlbfs=" + (this.hugetlbfs != null)
				+ ", pageSize=" + this.pageSize + "]";
	}
}
