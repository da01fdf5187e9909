package com.ixdaro.tech.concurrency.internal.timing.impl;

import com.ixdaro.tech.concurrency.internal.timing.ITimer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registry of named timers of the application. Timers can be organised in a tree
 * ({@link #setChild}) for the report, documented ({@link #setLegend}), and marked as "pure sum"
 * (a timer that only sums its children).
 */
public final class StopWatch {

	private static final StopWatch INSTANCE = new StopWatch();

	private final Map<String, Timer> timers = new ConcurrentHashMap<>();
	private final Map<String, String> parents = new ConcurrentHashMap<>();
	private final Map<String, String> legends = new ConcurrentHashMap<>();
	private final Map<String, Boolean> pureSums = new ConcurrentHashMap<>();

	private StopWatch() {
	}

	/** @return the stop watch of the application */
	public static StopWatch get() {
		return INSTANCE;
	}

	/**
	 * @param name the name of the timer
	 * @return the timer, created on first use
	 */
	public ITimer getTimer(final String name) {
		return this.timers.computeIfAbsent(name, Timer::new);
	}

	/** Starts the timer of this name in the current thread. */
	public void start(final String name) {
		getTimer(name).start();
	}

	/** Stops the timer of this name in the current thread. */
	public void stop(final String name) {
		getTimer(name).stop();
	}

	/**
	 * Declares a timer as the child of another, for the report.
	 *
	 * @param child the child timer
	 * @param parent the parent timer
	 */
	public void setChild(final String child, final String parent) {
		this.parents.put(child, parent);
	}

	/** Sets the description of a timer. */
	public void setLegend(final String name, final String legend) {
		this.legends.put(name, legend);
	}

	/** Marks a timer as only the sum of its children: its total is computed from them. */
	public void setPureSum(final String name) {
		this.pureSums.put(name, Boolean.TRUE);
	}

	/**
	 * @param name a timer name
	 * @return its total in nanoseconds; for a pure sum, the total of its children
	 */
	public long getTotalNanos(final String name) {
		if (this.pureSums.containsKey(name)) {
			long total = 0;
			for (final Map.Entry<String, String> e : this.parents.entrySet()) {
				if (name.equals(e.getValue())) {
					total += getTotalNanos(e.getKey());
				}
			}
			return total;
		}
		final Timer timer = this.timers.get(name);
		return timer == null ? 0 : timer.getTotalNanos();
	}

	/** @return one line per timer: name, parent, count, total milliseconds, legend */
	public String report() {
		final StringBuilder sb = new StringBuilder();
		this.timers.keySet().stream().sorted().forEach(name -> sb.append(name)
				.append(" (parent=").append(this.parents.get(name)).append("): count=")
				.append(this.timers.get(name).getCount()).append(", total=")
				.append(TimeUnit.NANOSECONDS.toMillis(getTotalNanos(name))).append("ms")
				.append(this.legends.containsKey(name) ? " - " + this.legends.get(name) : "")
				.append(System.lineSeparator()));
		return sb.toString();
	}

	@Override
	public String toString() {
		return report();
	}

	/** Timer keeping the start of the running measure per thread. */
	private static final class Timer implements ITimer {
		private final String name;
		private final ThreadLocal<Long> start = new ThreadLocal<>();
		private final AtomicLong total = new AtomicLong();
		private final AtomicLong count = new AtomicLong();

		Timer(final String name) {
			this.name = name;
		}

		@Override
		public void start() {
			this.start.set(System.nanoTime());
		}

		@Override
		public void stop() {
			final Long begin = this.start.get();
			if (begin != null) {
				this.start.remove();
				this.total.addAndGet(System.nanoTime() - begin);
				this.count.incrementAndGet();
			}
		}

		@Override
		public long getTotalNanos() {
			return this.total.get();
		}

		@Override
		public long getCount() {
			return this.count.get();
		}

		@Override
		public String toString() {
			return "Timer[" + this.name + "]";
		}
	}
}
