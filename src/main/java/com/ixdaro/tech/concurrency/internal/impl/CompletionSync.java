package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.ExceptionInterruptor;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Root completer of an asynchronous computation: tasks are attached to it (pending count), then
 * {@link #compute()} releases its own count and callers wait with {@link #awaitCompletion()}.
 */
public class CompletionSync extends CancellableCountedCompleter<Void> implements ICompletionSync {

	private static final long serialVersionUID = 1L;

	/** Creates a root completer with its own interruptor. */
	public CompletionSync() {
		this(new ExceptionInterruptor());
	}

	/** @param parent the completer notified after this one */
	public CompletionSync(final CountedCompleter<?> parent) {
		super(parent);
	}

	/** @param interruptor the interruptor shared with the attached tasks */
	public CompletionSync(final ExceptionInterruptor interruptor) {
		super(interruptor);
	}

	@Override
	protected void computeSafely() {
		// Nothing to do: the work is done by the attached tasks.
	}

	@Override
	public void awaitCompletion() {
		join();
	}

	@Override
	public void awaitCompletion(final long timeout, final TimeUnit unit) throws TimeoutException {
		try {
			get(timeout, unit);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			cancel(e);
			throw new IllegalStateException("Interrupted while waiting for " + this, e);
		} catch (final ExecutionException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException runtime) {
				throw runtime;
			} else if (cause instanceof Error error) {
				throw error;
			}
			throw new IllegalStateException(cause);
		}
	}
}
