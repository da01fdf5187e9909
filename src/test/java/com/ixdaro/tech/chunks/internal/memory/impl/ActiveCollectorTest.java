/*
 * Checks that a cleanup action registered with the collector waits for any reader holding an older
 * fence. The cleanup must not run while the fence is held, even through repeated GC calls. It must
 * run after the fence is released, within up to 100 rounds of GC and a 100 ms sleep.
 */
package com.ixdaro.tech.chunks.internal.memory.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ActiveCollectorTest {

	@Test
	void cleanerRunsOnlyOnceTheReadersOfOlderFencesAreGone() throws InterruptedException {
		final AtomicBoolean cleaned = new AtomicBoolean();
		Object fence = ActiveCollector.INSTANCE.acquireFence();
		ActiveCollector.INSTANCE.register(() -> cleaned.set(true));
		for (int i = 0; i < 5; i++) {
			System.gc();
			Thread.sleep(100);
		}
		assertFalse(cleaned.get(), "cleaned while a reader still holds an older fence");

		ActiveCollector.INSTANCE.releaseFence(fence);
		// The local reference is dropped too, so nothing in the test keeps the fence reachable.
		fence = null;
		for (int i = 0; i < 100 && !cleaned.get(); i++) {
			System.gc();
			Thread.sleep(100);
		}
		assertTrue(cleaned.get());
	}
}
