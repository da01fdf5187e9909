/*
 * Checks that a completer chain runs its steps in order. The doWhile step forks one slow task per
 * iteration until its predicate returns false. The runWhile step then repeatedly returns tasks
 * until it returns an empty list. Each step begins only after every task forked by the step before
 * has finished, which is why the counts seen are 3, 4 and 5.
 */
package com.ixdaro.tech.concurrency.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CompleterChainTest {

	@Test
	void eachStepStartsOnceTheTasksOfThePreviousStepAreDone() {
		final AtomicInteger done = new AtomicInteger();
		final List<Integer> seenByStep = Collections.synchronizedList(new ArrayList<>());
		// A one-element array holds the iteration count so the lambda can change it.
		final int[] iterations = { 0 };

		CompleterChain.headless()
				.doWhile(parent -> {
					// Forks one slow task per iteration, three iterations.
					parent.addToPendingCount(1);
					CancellableCountedRunnable.running(parent, task -> {
						sleep();
						done.incrementAndGet();
					}).fork();
					// The pre-increment makes the predicate true after iterations 1 and 2 and
					// false after 3, so exactly three tasks are forked.
					return ++iterations[0] < 3;
				})
				.andThen()
				.runWhile(parent -> {
					// Runs twice: each iteration sees every task forked before it as done.
					seenByStep.add(done.get());
					// The third call records 5, sees three entries and returns an empty list,
					// which ends the step.
					if (seenByStep.size() > 2) {
						return List.of();
					}
					final List<CountedCompleter<?>> tasks = new ArrayList<>();
					tasks.add(CancellableCountedRunnable.running(parent, task -> {
						sleep();
						done.incrementAndGet();
					}));
					return tasks;
				})
				.buildChain()
				.invoke();

		assertEquals(List.of(3, 4, 5), seenByStep);
		assertEquals(5, done.get());
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag that sleep cleared.
			Thread.currentThread().interrupt();
		}
	}
}
