package com.ixdaro.tech.observability.api.health;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A health event handler that writes the events to a logger. */
public interface ILoggingHealthEventHandler extends IHealthEventHandler {

	/** Logger of the health events. */
	Logger LOGGER = Logger.getLogger("ixdaro.health");

	/** @return the filter of the logged events; all events by default */
	default ITagAcceptor getTagAcceptor() {
		return ITagAcceptor.ACCEPT_ALL;
	}

	/**
	 * @param event an event
	 * @return the event level if the tag acceptor accepts it, {@link Level#FINEST} otherwise
	 */
	default Level getLogLevel(final IHealthEvent event) {
		return getTagAcceptor().accept(event.getTags(), event.getLevel()) ? event.getLevel() : Level.FINEST;
	}

	/**
	 * @param event an event
	 * @return the start of the log line of the event: its level and tags
	 */
	default StringBuilder getGenericLog(final IHealthEvent event) {
		return new StringBuilder().append('[').append(event.getLevel()).append("] tags=").append(event.getTags());
	}
}
