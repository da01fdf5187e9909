package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;

/** Keeps the cancellable task executed by each thread. */
public final class InternalCancellationUtils {

	private static final ThreadLocal<ICancellableTask> CURRENT_TASK = new ThreadLocal<>();

	private InternalCancellationUtils() {
	}

	/** @return the task executed by the current thread, or null */
	public static ICancellableTask getCurrentTask() {
		return CURRENT_TASK.get();
	}

	/** @param task the task now executed by the current thread, null for none */
	public static void setCurrentTask(final ICancellableTask task) {
		if (task == null) {
			CURRENT_TASK.remove();
		} else {
			CURRENT_TASK.set(task);
		}
	}
}
