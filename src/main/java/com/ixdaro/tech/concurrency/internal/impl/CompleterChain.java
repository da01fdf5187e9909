package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/** Default {@link ICompleterChain}. */
public class CompleterChain implements ICompleterChain {

	/** A step: runs once with its completer, returns true to be run again after its tasks. */
	@FunctionalInterface
	private interface IStep {
		boolean run(CancellableCountedCompleterWithChildren<?> completer);
	}

	private final CountedCompleter<?> parent;

	private final List<IStep> steps = new ArrayList<>();

	/** @param parent the completer notified at the end of the chain, may be null */
	protected CompleterChain(final CountedCompleter<?> parent) {
		this.parent = parent;
	}

	/**
	 * @param parent the completer notified at the end of the chain
	 * @return a new chain
	 */
	public static ICompleterChain from(final CountedCompleter<?> parent) {
		return new CompleterChain(parent);
	}

	/** @return a new chain with no parent (wait for it with {@code invoke()}) */
	public static ICompleterChain headless() {
		return new CompleterChain(null);
	}

	@Override
	public ICompleterChain execute(final ICompleterAction action) {
		this.steps.add(completer -> {
			forkAll(completer, action.run(completer));
			return false;
		});
		return this;
	}

	@Override
	public ICompleterChain doWhile(final ICompleterWhileLoop loop) {
		this.steps.add(completer -> {
			while (!completer.getInterruptor().isInterrupted() && loop.runIteration(completer)) {
				// next iteration
			}
			return false;
		});
		return this;
	}

	@Override
	public ICompleterChain runWhile(final ICompleterActionLoop loop) {
		this.steps.add(completer -> {
			final Collection<? extends CountedCompleter<?>> tasks = loop.runIteration(completer);
			if (tasks == null || tasks.isEmpty()) {
				return false;
			}
			forkAll(completer, tasks);
			return true;
		});
		return this;
	}

	@Override
	public ICompleterChain andThen() {
		return this;
	}

	@Override
	public CountedCompleter<?> buildChain() {
		return new ChainTask(this.parent, new ArrayList<>(this.steps));
	}

	private static void forkAll(final CountedCompleter<?> completer, final Collection<? extends CountedCompleter<?>> tasks) {
		if (tasks == null) {
			return;
		}
		for (final CountedCompleter<?> task : tasks) {
			completer.addToPendingCount(1);
			task.fork();
		}
	}

	/** Root task of a chain: runs the first step; each step starts the next on its completion. */
	private static final class ChainTask extends CancellableCountedCompleterWithChildren<Void> {

		private static final long serialVersionUID = 1L;

		private final transient List<IStep> steps;

		ChainTask(final CountedCompleter<?> parent, final List<IStep> steps) {
			super(parent);
			this.steps = steps;
		}

		@Override
		protected void computeSafely() {
			startStep(0);
		}

		void startStep(final int index) {
			if (index < this.steps.size() && !this.interruptor.isInterrupted()) {
				addToPendingCount(1);
				new StepTask(this, index).compute();
			}
		}
	}

	/** Completer of one run of a step. */
	private static final class StepTask extends CancellableCountedCompleterWithChildren<Void> {

		private static final long serialVersionUID = 1L;

		private final transient ChainTask chain;
		private final int index;
		private boolean repeat;

		StepTask(final ChainTask chain, final int index) {
			super(chain);
			this.chain = chain;
			this.index = index;
		}

		@Override
		protected void computeSafely() {
			this.repeat = this.chain.steps.get(this.index).run(this);
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			if (this.repeat) {
				this.chain.addToPendingCount(1);
				new StepTask(this.chain, this.index).compute();
			} else {
				this.chain.startStep(this.index + 1);
			}
			super.onRegularCompletion(caller);
		}
	}
}
