package com.ixdaro.tech.observability.api.health;

import java.util.Set;
import java.util.logging.Level;

/** An event describing the health of a component, dispatched to {@link IHealthEventHandler}s. */
public interface IHealthEvent {

	/** @return the level (importance) of the event */
	Level getLevel();

	/** @return the tags of the event, used to filter it */
	Set<String> getTags();

	/**
	 * Hands this event to the handler (first step of a double dispatch).
	 *
	 * @param handler the handler
	 */
	default void accept(final IHealthEventHandler handler) {
		handler.onUnknownEvent(this);
	}
}
