package com.ixdaro.tech.concurrency.internal.impl;

import java.util.concurrent.RecursiveAction;

/** Runs a {@link BoundedAction} by splitting its range in halves down to its batch size. */
public class RecursiveBoundedAction extends RecursiveAction {

	private static final long serialVersionUID = 1L;

	private final transient BoundedAction action;
	private final int from;
	private final int to;

	/** @param action the action run over its whole range */
	public RecursiveBoundedAction(final BoundedAction action) {
		this(action, 0, action.getSize());
	}

	/**
	 * @param action the action
	 * @param from first index
	 * @param to end index (excluded)
	 */
	protected RecursiveBoundedAction(final BoundedAction action, final int from, final int to) {
		this.action = action;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void compute() {
		if (this.to - this.from <= this.action.getBatchSize()) {
			try {
				this.action.execute(this.from, this.to);
			} catch (final RuntimeException e) {
				throw e;
			} catch (final Exception e) {
				throw new IllegalStateException("Failed executing range [" + this.from + ", " + this.to + ")", e);
			}
		} else {
			final int middle = (this.from + this.to) >>> 1;
			invokeAll(new RecursiveBoundedAction(this.action, this.from, middle),
					new RecursiveBoundedAction(this.action, middle, this.to));
		}
	}
}
