package com.ixdaro.tech.concurrency.internal.cancellable;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

/** A task that can be cancelled through its {@link IInterruptor}. */
public interface ICancellableTask {

	/** @return the interruptor shared by this task and the tasks of its group */
	IInterruptor getInterruptor();
}
