package com.ixdaro.tech.concurrency.api.interrupt;

import java.util.concurrent.CancellationException;

/** Checks the interruption of the current task or thread. */
public final class InterruptionUtil {

	private InterruptionUtil() {
	}

	/**
	 * Throws if the current cancellable task is interrupted or the current thread was interrupted
	 * (the thread interrupt flag is kept).
	 *
	 * @throws CancellationException on interruption
	 */
	public static void checkInterruption() throws CancellationException {
		CancellationUtils.checkCurrentInterruption();
		if (Thread.currentThread().isInterrupted()) {
			throw new CancellationException("The thread " + Thread.currentThread().getName() + " was interrupted.");
		}
	}
}
