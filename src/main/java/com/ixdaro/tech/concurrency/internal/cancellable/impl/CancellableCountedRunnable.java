package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;

/** A cancellable completer running one action. */
public class CancellableCountedRunnable extends CancellableCountedCompleter<Void> {

	private static final long serialVersionUID = 1L;

	private final transient Consumer<CancellableCountedCompleter<?>> action;

	/**
	 * @param parent the completer to notify, may be null
	 * @param action the action, given this task (to attach sub-tasks to it)
	 */
	protected CancellableCountedRunnable(final CountedCompleter<?> parent,
			final Consumer<CancellableCountedCompleter<?>> action) {
		super(parent);
		this.action = action;
	}

	/**
	 * @param parent the completer to notify when the action is done
	 * @param action the action, given the created task
	 * @return the task, not started
	 */
	public static CancellableCountedRunnable running(final CountedCompleter<?> parent,
			final Consumer<CancellableCountedCompleter<?>> action) {
		return new CancellableCountedRunnable(parent, action);
	}

	/**
	 * @param action the action
	 * @return a task without parent running the action, not started
	 */
	public static CancellableCountedRunnable running(final Runnable action) {
		return new CancellableCountedRunnable(null, task -> action.run());
	}

	@Override
	protected void computeSafely() {
		this.action.accept(this);
	}
}
