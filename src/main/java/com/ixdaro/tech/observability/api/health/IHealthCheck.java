package com.ixdaro.tech.observability.api.health;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interface to write asynchronous health checks.
 *
 * Classes in charge of performing health checks must implement this interface, and implement the
 * {@link #createEvent()} method.
 */
public interface IHealthCheck extends Runnable {

	Logger LOGGER = Logger.getLogger(IHealthCheck.class.getName());

	/**
	 * @return the {@link ComputationIntensity ComputationIntensity} of this health check
	 *
	 */
	ComputationIntensity getIntensity();

	/**
	 * @return The {@link Level log level} of this health check
	 *
	 */
	Level getLevel();

	/**
	 * @return A {@link Set} of {@link String} tags that can be used to filter the health check
	 */
	Set<String> getTags();

	/**
	 * Creates the event associated with this health check
	 *
	 * @return a new {@link IHealthEvent health event}
	 *
	 */
	IHealthEvent createEvent();

	/**
	 * Runs the health check: throws if {@link #isCancelled()}, otherwise fires the event through
	 * {@link IHealthEventDispatcher}. Exceptions raised while firing the event are logged.
	 *
	 */
	@Override
	default void run() {
		// Cancellation is thrown to the caller. Unlike failures while firing the event, it is not
		// logged.
		if (isCancelled()) {
			throw new IxdaRoRuntimeException("The health check " + this + " has been cancelled.");
		}
		try {
			// createEvent is passed as a method reference, so it runs only if and when the
			// dispatcher invokes it.
			IHealthEventDispatcher.onEvent(getLevel(), getTags(), this::createEvent);
		} catch (final Throwable t) {
			LOGGER.log(
				Level.WARNING,
				t,
				() -> "An exception occurred during the health check " + this.getClass().getName() + "."
			);
		}
	}

	/**
	 * This method can be overridden by concrete implementations of {@link IHealthCheck interface}.
	 *
	 * @return a boolean, {@code true} if the health check is cancelled, {@code false} otherwise
	 *
	 */
	default boolean isCancelled() {
		return false;
	}

}
