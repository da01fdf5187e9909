package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * Builds a chain of steps run one after the other: a step starts once every task attached to the
 * completer of the previous step has completed.
 */
public interface ICompleterChain {

	/**
	 * Adds a step creating tasks; they are forked, attached to the step completer.
	 *
	 * @param action creates the tasks, given the step completer (their parent)
	 * @return this chain
	 */
	ICompleterChain execute(ICompleterAction action);

	/**
	 * Adds a step calling the loop until it returns false; tasks it forks are attached to the step
	 * completer by the loop itself.
	 *
	 * @param loop the loop body
	 * @return this chain
	 */
	ICompleterChain doWhile(ICompleterWhileLoop loop);

	/**
	 * Adds a step repeated while the loop returns tasks; an iteration starts once the tasks of the
	 * previous one have completed.
	 *
	 * @param loop the loop body
	 * @return this chain
	 */
	ICompleterChain runWhile(ICompleterActionLoop loop);

	/** @return this chain, to add the next step (steps always run in sequence) */
	ICompleterChain andThen();

	/** @return the task running the chain; completing it notifies the parent of the chain */
	CountedCompleter<?> buildChain();

	/** Step body creating tasks. */
	@FunctionalInterface
	interface ICompleterAction {

		/**
		 * @param completer the step completer, parent of the created tasks
		 * @return the tasks to fork
		 */
		Collection<? extends CountedCompleter<?>> run(CancellableCountedCompleterWithChildren<?> completer);
	}

	/** Body of a {@link #doWhile} loop. */
	@FunctionalInterface
	interface ICompleterWhileLoop {

		/**
		 * @param completer the step completer
		 * @return true to run another iteration
		 */
		boolean runIteration(CancellableCountedCompleterWithChildren<?> completer);
	}

	/** Body of a {@link #runWhile} loop. */
	@FunctionalInterface
	interface ICompleterActionLoop {

		/**
		 * @param completer the completer of the iteration, parent of the created tasks
		 * @return the tasks of the iteration, empty to stop
		 */
		Collection<CountedCompleter<?>> runIteration(CancellableCountedCompleterWithChildren<?> completer);
	}
}
