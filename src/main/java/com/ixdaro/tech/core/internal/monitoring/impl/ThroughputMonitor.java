package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class ThroughputMonitor extends AbstractMonitor {

	/**
	 * Key used to retrieve the indicator corresponding to the throughput, i.e. the deltas per seconds.
	 */
	public static final String THROUGHPUT = "THROUGHPUT";

	/**
	 * Key used to retrieve the indicator corresponding to the total deltas since the last reset.
	 */
	public static final String TOTAL = "TOTAL";

	static final Set<String> KEYS = new HashSet<>();

	protected AtomicLong startTime = new AtomicLong();

	protected AtomicLong total = new AtomicLong();

	static {
		KEYS.add(THROUGHPUT);
		KEYS.add(TOTAL);
	}

	public ThroughputMonitor(final String name) {
		super(name);
	}

	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	/**
	 * Records a delta for this monitor.
	 *
	 * @param delta a positive delta occurred since the last reset.
	 */
	public void recordDelta(final long delta) {
		// Only the running total changes here. The start time moves only on reset.
		this.total.addAndGet(delta);
	}

	@Override
	public Class<?> getIndicatorClass(final String key) {
		if (TOTAL.equals(key)) {
			return Long.class;
		}
		if (THROUGHPUT.equals(key)) {
			return Double.class;
		}
		return Object.class;
	}

	@Override
	public Object getIndicator(final String key) {
		if (TOTAL.equals(key)) {
			return this.total.get();
		}

		if (THROUGHPUT.equals(key)) {
			final long elapsed = System.nanoTime() - this.startTime.get();
			// The product is a double, so this is floating division of deltas by elapsed
			// nanoseconds, scaled to seconds. For example, 500 deltas over 2,000,000,000 ns gives
			// 250.0.
			return 1E09 * this.total.get() / elapsed;
		}
		return null;
	}

	@Override
	public void reset() {
		this.total.set(0);
		this.startTime.set(System.nanoTime());
	}

}
