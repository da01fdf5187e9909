/*
 * On Linux only, checks that the current platform reports the processor count, NUMA node count,
 * current node and process id. It then maps anonymous memory, writes and reads it, finds the node
 * of the touched page, decommits it so it reads zero again, and unmaps it. On other systems
 * assumeTrue skips the test.
 */
package com.ixdaro.tech.numalib.internal.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.jna.Platform;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

import org.junit.jupiter.api.Test;

class IPlatformTest {

	@Test
	void linuxPlatformReportsProcessorsNodesAndMapsMemory() {
		assumeTrue(Platform.isLinux());
		final IPlatform platform = IPlatform.CURRENT_PLATFORM;
		assertEquals("LinuxPlatform", platform.getClass().getSimpleName());
		assertEquals(Runtime.getRuntime().availableProcessors(), platform.getProcessorCount());

		final int nodes = platform.getNUMANodeCount();
		assertTrue(nodes >= 1);
		final int node = platform.getCurrentNumaNode();
		assertTrue(node >= 0 && node < nodes, "node " + node + " of " + nodes);
		assertEquals(10, platform.numaDistance(node, node));
		assertEquals(ProcessHandle.current().pid(), platform.getCurrentProcessId());

		final long[] pageSizes = platform.getSupportedPageSizes();
		// The mapping spans four pages of the first page size the platform reports.
		final long size = pageSizes[0] * 4;
		final long address = platform.mmapAnon(size);
		// MemorySegment.ofAddress gives a zero-length segment, and reinterpret sets its size so
		// that accesses within the mapping are allowed.
		final MemorySegment memory = MemorySegment.ofAddress(address).reinterpret(size);
		// The last eight bytes are written so that the final page becomes backed.
		memory.set(ValueLayout.JAVA_LONG, size - 8, 42L);
		assertEquals(42L, memory.get(ValueLayout.JAVA_LONG, size - 8));
		// The page is now backed: it lives on one of the nodes.
		final int pointerNode = platform.getPointerNode(address + size - 8);
		assertTrue(pointerNode >= 0 && pointerNode < nodes);
		platform.decommit(address, size);
		// After decommit the page reads as zero, so the value written earlier is gone.
		assertEquals(0L, memory.get(ValueLayout.JAVA_LONG, size - 8));
		// The segment must not be used after munmap, since its memory is no longer mapped.
		platform.munmap(address, size);
	}
}
