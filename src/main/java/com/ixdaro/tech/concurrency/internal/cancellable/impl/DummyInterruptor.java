package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

import java.util.concurrent.CancellationException;

/**
 * Dummy interrupter for tasks running outside of a pool: it is never interrupted
 * and throws an exception when asked to interrupt or to register a callback.
 */
public final class DummyInterruptor implements IInterruptor {

	/** The singleton instance of {@link DummyInterruptor}. **/
	public static final DummyInterruptor INSTANCE = new DummyInterruptor();

	/**
	 * Private constructor to avoid instantiation apart from its singleton {@link #INSTANCE}.
	 */
	private DummyInterruptor() {
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * This method does nothing.
	 */
	@Override
	public void checkInterruption() throws CancellationException {
		// Nothing to do
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * This method always returns {@code false}.
	 *
	 * @return {@code false}
	 */
	@Override
	public boolean isInterrupted() {
		// Never interrupted, so tasks using this interruptor always run to completion.
		return false;
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * This method always throws an {@link UnsupportedOperationException}.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public boolean interrupt() {
		// Throws instead of returning false, so cancelling a task that uses this interruptor fails
		// loudly.
		throw new UnsupportedOperationException("Cannot interrupt a task outside of the pool");
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * This method always throws an {@link UnsupportedOperationException}.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void registerCallbackOnInterruption(Runnable callback) {
		// Callbacks would never fire here, so registering one is refused.
		throw new UnsupportedOperationException("Cannot register interruptor callback outside of the pool");
	}

}
