package com.ixdaro.tech.observability.api.health;

import java.util.Set;
import java.util.logging.Level;

/** Decides, from its tags and level, whether an event is of interest. */
public interface ITagAcceptor {

	/** Accepts every event. */
	ITagAcceptor ACCEPT_ALL = (tags, level) -> true;

	/**
	 * @param tags the tags of the event
	 * @param level the level of the event
	 * @return true if the event is accepted
	 */
	boolean accept(Set<String> tags, Level level);
}
