package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Records long quantities and derives count, sum, mean, latest, min, max and standard deviation
 * from one immutable snapshot.
 */
public class QuantityMonitor extends AbstractMonitor {

	public QuantityMonitor(String name) {
		super(name);
	}

	/**
	 * Key used to retrieve the indicator corresponding to the number of recorded quantities.
	 */
	public static final String COUNT = "COUNT";

	/**
	 * Key used to retrieve the indicator corresponding to the sum of recorded quantities.
	 */
	public static final String TOTAL = "TOTAL";

	/**
	 * Key used to retrieve the indicator corresponding to the mean quantity value.
	 */
	public static final String AVG = "AVG";

	/**
	 * Key used to retrieve the indicator corresponding to the last recorded quantity value.
	 */
	public static final String LATEST = "LATEST";

	/**
	 * Key used to retrieve the indicator corresponding to the min of recorded quantity values.
	 */
	public static final String MIN = "MIN";

	/**
	 * Key used to retrieve the indicator corresponding to the max of recorded quantity values.
	 */
	public static final String MAX = "MAX";

	/**
	 * Key used to retrieve the indicator corresponding to the standard deviation of the recorded quantity.
	 */
	public static final String STD = "STD";

	static final Set<String> KEYS = new HashSet<>();

	static {
		KEYS.add(COUNT);
		KEYS.add(TOTAL);
		KEYS.add(AVG);
		KEYS.add(LATEST);
		KEYS.add(MIN);
		KEYS.add(MAX);
		KEYS.add(STD);
	}

	/**
	 * Type representing the values.
	 *
	 */
	private static class Holder {
		/**
		 * The sum of all recorded values.
		 */
		final long total;

		/** The number of recorded values. */
		final long count;

		/** The last recorded values. */
		final long latest;

		/** The min of recorded values. */
		final long min;

		/** The max of recorded values. */
		final long max;

		/** The sum of the squares of all recorded values. */
		final double sumOfSquares;

		/**
		 * Creates a {@link Holder}.
		 */
		Holder() {
			// Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE so the first recorded
			// quantity replaces both.
			this(0, 0, 0, Long.MAX_VALUE, Long.MIN_VALUE, 0.0);
		}

		/**
		 * Creates a {@link Holder}.
		 *
		 * @param total The sum of all recorded values.
		 * @param count The number of recorded values.
		 * @param latest The last recorded values.
		 * @param min The min of recorded values.
		 * @param max The max of recorded values.
		 * @param sumOfSquares The sum of the squares of all recorded values.
		 */
		Holder(final long total, final long count, final long latest, final long min, final long max,
				final double sumOfSquares) {
			this.total = total;
			this.count = count;
			this.latest = latest;
			this.min = min;
			this.max = max;
			this.sumOfSquares = sumOfSquares;
		}

	}

	/** The {@link Holder} of the current values. */
	protected final AtomicReference<Holder> holder = new AtomicReference<>(new Holder());

	/**
	 * Records a quantity of an event.
	 *
	 * @param quantity The quantity to be recorded.
	 */
	public void recordQuantity(final long quantity) {
		Holder oldData, newData;
		// Each attempt builds a whole new Holder and retries if another thread swapped it first,
		// so all fields always change together. For example, total 10, count 2, min 3, max 7
		// followed by recording 5 gives total 15, count 3, latest 5, min 3, max 7.
		do {
			oldData = this.holder.get();
			newData = new Holder(
					oldData.total + quantity,
					oldData.count + 1,
					quantity,
					Math.min(oldData.min, quantity),
					Math.max(oldData.max, quantity),
					oldData.sumOfSquares + (double) quantity * (double) quantity);
		} while (!this.holder.compareAndSet(oldData, newData));
	}

	@Override
	public void reset() {
		Holder oldData, newData;
		do {
			oldData = this.holder.get();
			// The fresh Holder replaces the snapshot in one step, so a concurrent record lands
			// entirely before or entirely after the reset.
			newData = new Holder();
		} while (!this.holder.compareAndSet(oldData, newData));
	}

	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	@Override
	public Class<?> getIndicatorClass(String key) {
		if (COUNT.equals(key)) {
			return Long.class;
		} else if (TOTAL.equals(key)) {
			return Long.class;
		} else if (AVG.equals(key)) {
			return Double.class;
		} else if (LATEST.equals(key)) {
			return Long.class;
		} else if (MIN.equals(key)) {
			return Long.class;
		} else if (MAX.equals(key)) {
			return Long.class;
		} else if (STD.equals(key)) {
			return Double.class;
		}
		return null;
	}

	@Override
	public Object getIndicator(final String key) {
		// Take a snapshot on the data to provide an atomic view on the data.
		final Holder holder = this.holder.get();
		if (COUNT.equals(key)) {
			return holder.count;
		} else if (TOTAL.equals(key)) {
			// With no recorded values these return null rather than the zero or sentinel fields.
			return holder.count > 0 ? holder.total : null;
		} else if (AVG.equals(key)) {
			return getAverage();
		} else if (LATEST.equals(key)) {
			return holder.count > 0 ? holder.latest : null;
		} else if (MIN.equals(key)) {
			return holder.count > 0 ? holder.min : null;
		} else if (MAX.equals(key)) {
			return holder.count > 0 ? holder.max : null;
		} else if (STD.equals(key)) {
			if (holder.count == 0) {
				return null;
			}
			final double mean = (double) holder.total / (double) holder.count;
			return Math.sqrt(Math.max(0.0, holder.sumOfSquares / (double) holder.count - mean * mean));
		}
		return null;
	}

	/**
	 * Returns the average of the quantity over the observed events.
	 *
	 * @return The average quantity over the observed events. Or <code>null</code> if no quantity has
	 *         been observed.
	 */
	public Double getAverage() {
		// Take a snapshot on the data to provide an atomic view on the data.
		final Holder holder = this.holder.get();
		if (holder.count == 0) {
			return null;
		}
		// Division is done in double. For example, total 15 over count 3 gives 5.0, and total 7
		// over count 2 gives 3.5.
		return (double) holder.total / (double) holder.count;
	}
}
