package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.ExceptionInterruptor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;

/**
 * Root completer whose end is also observable as a {@link CompletionStage}.
 *
 * @param <T> the result type
 */
public class CompletableExecutionStage<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	private final transient CompletableFuture<T> future = new CompletableFuture<>();

	/** Creates a root stage with its own interruptor. */
	protected CompletableExecutionStage() {
		super(new ExceptionInterruptor());
	}

	/**
	 * @param <T> the result type
	 * @return a stage that completes as soon as nothing is attached to it and {@link #tryComplete()}
	 *         is called
	 */
	public static <T> CompletableExecutionStage<T> justComplete() {
		return new CompletableExecutionStage<>();
	}

	@Override
	protected void computeSafely() {
		// Nothing: the work is done by the attached tasks.
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		this.future.complete(getRawResult());
	}

	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		this.future.completeExceptionally(ex);
		return super.onExceptionalCompletion(ex, caller);
	}

	@Override
	public void cancel(final Throwable exception) {
		super.cancel(exception);
		this.future.completeExceptionally(exception);
	}

	/** @return the stage completed when this completer completes */
	public CompletionStage<T> toCompletableStage() {
		return this.future;
	}
}
