package com.ixdaro.tech.concurrency.internal.util;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Consumer that processes the accepted items asynchronously, one at a time and in order, in tasks
 * attached to a completer. The completer cannot complete before {@link #complete()} is called and
 * every accepted item is processed.
 *
 * @param <T> the item type
 */
public abstract class AAsyncConsumer<T> implements Consumer<T> {

	/** The completer the processing tasks are attached to. */
	protected final CountedCompleter<?> completer;

	/** Most items processed by one task before it hands over to a new one. */
	protected final int maxItemsPerTask;

	private final Queue<T> queue = new ConcurrentLinkedQueue<>();
	private final AtomicBoolean active = new AtomicBoolean();

	/**
	 * @param completer the completer the processing tasks are attached to
	 * @param maxItemsPerTask most items processed by one task
	 */
	protected AAsyncConsumer(final CountedCompleter<?> completer, final int maxItemsPerTask) {
		this.completer = completer;
		this.maxItemsPerTask = Math.max(1, maxItemsPerTask);
		// Released by complete()
		completer.addToPendingCount(1);
	}

	@Override
	public void accept(final T item) {
		this.queue.add(item);
		scheduleIfNeeded();
	}

	/** Declares that no more items will be accepted. */
	public void complete() {
		this.completer.tryComplete();
	}

	/**
	 * Processes one item; never called concurrently.
	 *
	 * @param item the item
	 */
	public abstract void process(T item);

	/**
	 * Runs a processing task.
	 *
	 * @param task the task
	 */
	protected abstract void forkOrSubmitTask(ForkJoinTask<?> task);

	private void scheduleIfNeeded() {
		if (!this.queue.isEmpty() && this.active.compareAndSet(false, true)) {
			this.completer.addToPendingCount(1);
			forkOrSubmitTask(new DrainTask(this.completer));
		}
	}

	/** Processes queued items. */
	private final class DrainTask extends CancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 1L;

		DrainTask(final CountedCompleter<?> parent) {
			super(parent);
		}

		@Override
		protected void computeSafely() {
			try {
				T item;
				int processed = 0;
				while (processed < AAsyncConsumer.this.maxItemsPerTask && (item = AAsyncConsumer.this.queue.poll()) != null) {
					process(item);
					processed++;
				}
			} finally {
				AAsyncConsumer.this.active.set(false);
				scheduleIfNeeded();
			}
		}
	}
}
