package com.ixdaro.tech.concurrency.api.interrupt;

import java.util.concurrent.CancellationException;

/** Shared cancellation flag of a group of tasks. */
public interface IInterruptor {

	/** @return true once the tasks have been interrupted */
	boolean isInterrupted();

	/**
	 * Interrupts the tasks.
	 *
	 * @return true if this call interrupted them, false if they already were
	 */
	boolean interrupt();

	/**
	 * Throws if the tasks have been interrupted.
	 *
	 * @throws CancellationException if interrupted
	 */
	void checkInterruption() throws CancellationException;

	/**
	 * Registers a callback run once on interruption (at once if already interrupted).
	 *
	 * @param callback the callback
	 */
	void registerCallbackOnInterruption(Runnable callback);
}
