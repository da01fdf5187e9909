package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.observability.api.health.IHealthEvent;

/** Base of the health events: records the time of creation and the creating thread. */
public abstract class AHealthEvent implements IHealthEvent {

	/** Creation time in epoch milliseconds. */
	protected final long timestamp = System.currentTimeMillis();

	/** Name of the thread that created the event. */
	protected final String threadName = Thread.currentThread().getName();

	/** @return creation time in epoch milliseconds */
	public long getTimestamp() {
		return this.timestamp;
	}

	/** @return the name of the thread that created the event */
	public String getThreadName() {
		return this.threadName;
	}
}
