package com.ixdaro.tech.concurrency.internal.impl;

import java.util.concurrent.CompletableFuture;

/**
 * A future set by hand with a value or an exception.
 *
 * @param <T> the value type
 */
public class FutureValue<T> extends CompletableFuture<T> {

	/** @param value the value; wakes up the waiting threads */
	public void setValue(final T value) {
		complete(value);
	}

	/** @param exception the failure; the waiting threads get it wrapped in an ExecutionException */
	public void setException(final Throwable exception) {
		completeExceptionally(exception);
	}
}
