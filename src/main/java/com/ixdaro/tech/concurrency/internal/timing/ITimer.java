package com.ixdaro.tech.concurrency.internal.timing;

/** A named timer accumulating the durations between {@link #start()} and {@link #stop()}. */
public interface ITimer {

	/** Starts a measure in the current thread. */
	void start();

	/** Ends the measure started in the current thread and adds it to the total. */
	void stop();

	/** @return the total measured time in nanoseconds */
	long getTotalNanos();

	/** @return the number of measures */
	long getCount();
}
