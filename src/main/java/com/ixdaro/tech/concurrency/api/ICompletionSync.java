package com.ixdaro.tech.concurrency.api;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Handle on an asynchronous computation that a caller can wait for. */
public interface ICompletionSync {

	/** @return true once the computation is over (normally or not) */
	boolean isDone();

	/** Waits for the end of the computation and rethrows its failure, if any. */
	void awaitCompletion();

	/**
	 * Waits at most the given time for the end of the computation and rethrows its failure.
	 *
	 * @param timeout the maximum time to wait
	 * @param unit its unit
	 * @throws TimeoutException if the computation is not over in time
	 */
	void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException;
}
