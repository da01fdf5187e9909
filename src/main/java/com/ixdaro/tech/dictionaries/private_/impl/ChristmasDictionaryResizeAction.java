package com.ixdaro.tech.dictionaries.private_.impl;

import java.util.function.Consumer;

/**
 * Moves the keys of a concurrent dictionary into its next, larger, inner dictionary. Any thread
 * mapping a key during the resize helps complete it.
 *
 * @param <K> the type of the keys
 */
public class ChristmasDictionaryResizeAction<K> {

	/** Orders from which the resize would be split between threads. */
	protected static final int PARALLEL_RESIZE_ORDER = Integer.MAX_VALUE;

	protected final InnerChristmasDictionary<K> original;
	protected final InnerChristmasDictionary<K> resized;
	protected final Consumer<InnerChristmasDictionary<K>> onCompletion;

	/** Whether the resize is done or cancelled. */
	protected boolean done;

	public ChristmasDictionaryResizeAction(
			final InnerChristmasDictionary<K> original,
			final InnerChristmasDictionary<K> resized,
			final int newOrder,
			final Consumer<InnerChristmasDictionary<K>> onCompletion) {
		this.original = original;
		this.resized = resized;
		this.onCompletion = onCompletion;
	}

	/**
	 * @param order the order of the dictionary to resize
	 * @return whether the resize is split between threads
	 */
	public static boolean useParallelResizing(final int order) {
		return order >= PARALLEL_RESIZE_ORDER;
	}

	/** Completes the resize, unless it is done or cancelled. */
	public synchronized void helpComplete() {
		if (!this.done) {
			this.resized.rehash(this.original);
			this.done = true;
			this.onCompletion.accept(this.resized);
		}
	}

	/** Cancels the resize. */
	public synchronized void cancel() {
		this.done = true;
	}
}
