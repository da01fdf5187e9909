package com.ixdaro.tech.numalib.private_.platform.share;

import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pure Java platform for the systems without native bindings: one NUMA node, no placement, native
 * memory from the Java foreign memory API.
 */
public final class SharePlatform implements IPlatform {

	/** Page size assumed for the alignment of the mapped memory. */
	private static final long PAGE_SIZE = 4096;

	private static final int LOCAL_DISTANCE = 10;

	private static final SharePlatform INSTANCE = new SharePlatform();

	/** Arena of each mapped address, closed when unmapped. */
	private final Map<Long, Arena> arenas = new ConcurrentHashMap<>();

	private SharePlatform() {
	}

	/** @return the platform */
	public static IPlatform getInstance() {
		return INSTANCE;
	}

	@Override
	public int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public int getCurrentProcessorId() {
		// Not observable from Java: threads are not bound to processors on this platform.
		return (int) (Thread.currentThread().threadId() % getProcessorCount());
	}

	@Override
	public long getCurrentProcessId() {
		return ProcessHandle.current().pid();
	}

	@Override
	public int getNumaNode(final int processorId) {
		return 0;
	}

	@Override
	public int getCurrentNumaNode() {
		return 0;
	}

	@Override
	public void setNumaNode(final int node) {
		if (node > 0) {
			throw new IllegalArgumentException("The node " + node + " does not exist: this platform has one node.");
		}
	}

	@Override
	public int getNUMANodeCount() {
		return 1;
	}

	@Override
	public boolean isNumaAvailable() {
		return false;
	}

	@Override
	public int numaDistance(final int node1, final int node2) {
		if (node1 != 0 || node2 != 0) {
			throw new IllegalArgumentException("The nodes " + node1 + " and " + node2 + " do not exist: this platform has one node.");
		}
		return LOCAL_DISTANCE;
	}

	@Override
	public int getPointerNode(final long pointer) {
		return 0;
	}

	@Override
	public long mmapAnon(final long size) {
		final Arena arena = Arena.ofShared();
		final MemorySegment segment = arena.allocate(size, PAGE_SIZE);
		this.arenas.put(segment.address(), arena);
		return segment.address();
	}

	@Override
	public void munmap(final long ptr, final long size) {
		final Arena arena = this.arenas.remove(ptr);
		if (arena == null) {
			throw new IllegalArgumentException("The address " + ptr + " was not mapped by this platform.");
		}
		arena.close();
	}

	@Override
	public long virtualAlloc(final long size, final boolean useHugePage) {
		return mmapAnon(size);
	}

	@Override
	public void commit(final long ptr, final long size, final boolean useHugePage) {
		// The memory is allocated at once by virtualAlloc.
	}

	@Override
	public void decommit(final long ptr, final long size) {
		// The memory cannot be given back partially: clear it so it reads as fresh pages.
		MemorySegment.ofAddress(ptr).reinterpret(size).fill((byte) 0);
	}

	@Override
	public long getAvailableVirtualMemory() {
		final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean sunOs) {
			return sunOs.getFreeMemorySize() + sunOs.getFreeSwapSpaceSize();
		}
		return Runtime.getRuntime().maxMemory();
	}

	@Override
	public long[] getSupportedPageSizes() {
		return new long[] { PAGE_SIZE };
	}

	@Override
	public String toString() {
		return "SharePlatform[processors=" + getProcessorCount() + "]";
	}
}
