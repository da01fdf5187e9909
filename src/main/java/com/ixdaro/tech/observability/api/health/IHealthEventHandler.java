package com.ixdaro.tech.observability.api.health;

/** Receives the health events dispatched by the {@link IHealthEventDispatcher}. */
public interface IHealthEventHandler {

	/**
	 * Called for an event that has no dedicated callback in this handler.
	 *
	 * @param event the event
	 */
	void onUnknownEvent(IHealthEvent event);
}
