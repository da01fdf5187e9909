/*
 * Dispatches health events through AEventDispatcher on a thread with a fixed name. It filters
 * nothing and routes each event to a handler by double dispatch.
 */
package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.observability.api.health.IHealthEventHandler;
import com.ixdaro.tech.observability.private_.AEventDispatcher;

/** Default health event dispatcher: asynchronous, on one daemon thread. */
public class HealthEventDispatcher extends AEventDispatcher<IHealthEvent, IHealthEventHandler>
		implements IHealthEventDispatcher {

	public HealthEventDispatcher() {
		super("ixdaro-health-event-dispatcher");
	}

	@Override
	protected boolean isInterestedIn(final IHealthEvent event) {
		// Every event passes here, so any filtering by level or tags is left to the handlers.
		return true;
	}

	@Override
	protected void dispatchToHandler(final IHealthEventHandler handler, final IHealthEvent event) {
		// The event picks the handler callback; the default IHealthEvent.accept falls back to
		// onUnknownEvent.
		event.accept(handler);
	}
}
