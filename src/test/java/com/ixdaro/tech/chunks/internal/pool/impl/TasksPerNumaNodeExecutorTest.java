/*
 * Checks the executor that runs tasks grouped per pool. All tasks must run in query-pool threads
 * and the completion callback must fire. A sync cancelled beforehand must skip its task and report
 * the original cause. The registry is filled with the chunks contribution before any test, because
 * the pools rely on it.
 */
package com.ixdaro.tech.chunks.internal.pool.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.chunks.internal.pool.ThreadPoolSelectors;
import com.ixdaro.tech.chunks.private_.contributions.ChunksRegistryContributor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TasksPerNumaNodeExecutorTest {

	@BeforeAll
	static void registerPoolFactory() {
		Registry.initialize(List.of(new ChunksRegistryContributor()));
	}

	@Test
	void runsEveryTaskInTheQueryPoolsThenCompletes() {
		final Set<String> ran = ConcurrentHashMap.newKeySet();
		final AtomicReference<String> thread = new AtomicReference<>();
		final ATasksPerNumaNode tasks = TasksPerNumaNode.empty();
		for (int i = 0; i < 5; i++) {
			final String name = "task" + i;
			// Spreads the five tasks over the pools by index; with 2 pools, tasks 0, 2 and 4 go to
			// pool 0.
			tasks.add(i % VallarelPools.getPoolCount(), () -> {
				ran.add(name);
				thread.set(Thread.currentThread().getName());
			});
		}
		final AtomicBoolean completed = new AtomicBoolean();
		final CompletionSync sync = new CompletionSync();
		// One pending unit is added before forking, so the sync cannot complete until that unit is
		// taken back when the work is done.
		sync.addToPendingCount(1);
		// At most two threads per pool are used, and the callback records that completion ran.
		new TasksPerNumaNodeExecutor(sync, tasks).setThreadPoolSelector(ThreadPoolSelectors.QUERY_POOL)
				.setMaxThreadsPerPool(2).setOnCompletion(() -> completed.set(true)).fork();
		sync.compute();
		sync.awaitCompletion();

		assertEquals(Set.of("task0", "task1", "task2", "task3", "task4"), ran);
		assertTrue(completed.get());
		// The thread name prefix shows that the tasks ran in the query pool. The name is also the
		// failure message.
		assertTrue(thread.get().startsWith("ixdaro-query"), thread.get());
	}

	@Test
	void cancelledSyncSkipsItsTasksAndReportsTheCancellation() {
		final CompletionSync sync = new CompletionSync();
		final CancellationException cause = new CancellationException("stopped by the test");
		// The sync is cancelled before any task is submitted.
		sync.cancel(cause);
		final AtomicBoolean ran = new AtomicBoolean();
		sync.addToPendingCount(1);
		VallarelThreadPool.submitOrFork(VallarelPools.getMixedWorkloadPool(0).getTransactionPool(),
				CancellableCountedRunnable.running(sync, task -> ran.set(true)));
		sync.compute();

		// Awaiting rethrows the cancellation, yet the sync still counts as done.
		assertThrows(CancellationException.class, sync::awaitCompletion);
		assertTrue(sync.isDone());
		assertFalse(ran.get());
		// The interruptor keeps the exact exception instance passed to cancel.
		assertSame(cause, sync.getInterruptor().getException());
	}
}
