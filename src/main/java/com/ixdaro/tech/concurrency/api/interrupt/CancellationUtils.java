package com.ixdaro.tech.concurrency.api.interrupt;

import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.InternalCancellationUtils;

import java.util.concurrent.CancellationException;

/** Access to the cancellation state of the task running in the current thread. */
public final class CancellationUtils {

	private CancellationUtils() {
	}

	/**
	 * Throws if the cancellable task running in the current thread has been interrupted. Does
	 * nothing outside a cancellable task.
	 *
	 * @throws CancellationException if the current task is interrupted
	 */
	public static void checkCurrentInterruption() throws CancellationException {
		final ICancellableTask task = InternalCancellationUtils.getCurrentTask();
		if (task != null) {
			task.getInterruptor().checkInterruption();
		}
	}
}
