package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class CounterMonitor extends AbstractMonitor {

	/**
	 * Key used to retrieve the indicator corresponding to the number of occurrences of a given event.
	 */
	public static final String MAP = "MAP";

	/**
	 * Key used to retrieve the indicator corresponding to the names and values of different events.
	 */
	public static final String ARRAY = "ARRAY";

	protected static final Set<String> KEYS = new HashSet<>();

	protected final ConcurrentMap<String, AtomicLong> map;

	static {
		KEYS.add(MAP);
		KEYS.add(ARRAY);
	}

	/**
	 * Creates a {@link CounterMonitor}.
	 *
	 * @param name The name of the monitoring service.
	 * @param counterNames The names of the counters managed by this {@link CounterMonitor}.
	 */
	public CounterMonitor(final String name, final String... counterNames) {
		super(name);
		this.map = new ConcurrentHashMap<>();
		// A null varargs array leaves the map empty. Duplicate names collapse to one counter
		// starting at 0.
		if (counterNames != null) {
			for (final String counterName : counterNames) {
				this.map.put(counterName, new AtomicLong(0));
			}
		}
	}

	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	/**
	 * Increments the value of a given counter.
	 *
	 * @param counterName The name of the counter.
	 * @param added The value to add to the counter.
	 */
	public void increment(final String counterName, final long added) {
		AtomicLong counter = this.map.get(counterName);
		if (counter == null) {
			counter = new AtomicLong();
			// Another thread may have inserted this counter since the get. Keeping whichever one
			// won means no increment is lost.
			final AtomicLong previous = this.map.putIfAbsent(counterName, counter);
			counter = previous == null ? counter : previous;
		}
		counter.addAndGet(added);
	}

	@Override
	public void reset() {
		// Counters are zeroed in place, so every name registered so far stays listed.
		for (final AtomicLong counter : this.map.values()) {
			counter.set(0);
		}
	}

	@Override
	public Class<?> getIndicatorClass(String key) {
		if (MAP.equals(key)) {
			return Map.class;
		}
		if (ARRAY.equals(key)) {
			return String[].class;
		}
		return Object.class;
	}

	@Override
	public Object getIndicator(String key) {
       if (MAP.equals(key)) {
			// This is the live map, not a snapshot, so readers see later increments.
			return this.map;
		} else if (ARRAY.equals(key)) {
			return convertResults(this.map);
		}
		return null;
	}

}
