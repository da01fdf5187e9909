package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

/** Interruptor remembering the exception that caused the interruption. */
public class ExceptionInterruptor implements IInterruptor {

	/** The cause of the interruption, null while not interrupted. */
	protected volatile Throwable exception;

	private final List<Runnable> callbacks = new ArrayList<>();

	@Override
	public boolean isInterrupted() {
		return this.exception != null;
	}

	/** @return the cause of the interruption, null if not interrupted */
	public Throwable getException() {
		return this.exception;
	}

	@Override
	public boolean interrupt() {
		return interrupt(() -> new CancellationException("The task was cancelled."));
	}

	/**
	 * Interrupts with the given cause; the first cause is kept.
	 *
	 * @param cause the cause
	 * @return true if this call interrupted
	 */
	public boolean interrupt(final Throwable cause) {
		return interrupt(() -> cause);
	}

	/**
	 * Interrupts with a cause created only if not yet interrupted.
	 *
	 * @param causeSupplier creates the cause
	 * @return true if this call interrupted
	 */
	public boolean interrupt(final Supplier<? extends Throwable> causeSupplier) {
		final List<Runnable> toRun;
		synchronized (this) {
			if (this.exception != null) {
				return false;
			}
			this.exception = causeSupplier.get();
			toRun = new ArrayList<>(this.callbacks);
			this.callbacks.clear();
		}
		toRun.forEach(Runnable::run);
		return true;
	}

	@Override
	public void checkInterruption() throws CancellationException {
		final Throwable cause = this.exception;
		if (cause != null) {
			if (cause instanceof CancellationException cancellation) {
				throw cancellation;
			}
			final CancellationException cancellation = new CancellationException("The task was interrupted: " + cause);
			cancellation.initCause(cause);
			throw cancellation;
		}
	}

	@Override
	public void registerCallbackOnInterruption(final Runnable callback) {
		synchronized (this) {
			if (this.exception == null) {
				this.callbacks.add(callback);
				return;
			}
		}
		callback.run();
	}
}
