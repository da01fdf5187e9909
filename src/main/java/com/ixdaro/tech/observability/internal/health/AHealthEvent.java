package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.observability.api.health.IHealthEvent;

/** Base of the health events. */
public abstract class AHealthEvent implements IHealthEvent {
}
