package com.ixdaro.tech.aggregation.internal.tracker.impl;

import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A retrieval tracker with a limit on the number of points.
 */
public class RetrievalResultTracker implements IRetrievalResultTracker {

	/** The maximum number of points. */
	protected final long limit;

	/** The points counted. */
	protected final AtomicLong count;

	/**
	 * @param limit the maximum number of points
	 * @param initialCount the points already counted
	 */
	public RetrievalResultTracker(final long limit, final long initialCount) {
		this.limit = limit;
		this.count = new AtomicLong(initialCount);
	}

	/** @return a tracker without limit */
	public static RetrievalResultTracker withoutLimits() {
		return new RetrievalResultTracker(Long.MAX_VALUE, 0L);
	}

	@Override
	public void contribute(final long added) {
		check(this.count.addAndGet(added));
	}

	@Override
	public void contributeWithTotal(final long total) {
		check(this.count.accumulateAndGet(total, Math::max));
	}

	@Override
	public IRetrievalResultTracker spawnWithCurrentCount() {
		return new RetrievalResultTracker(this.limit, this.count.get());
	}

	protected void check(final long current) {
		if (current > this.limit) {
			throw new IllegalStateException(
					"The query retrieves " + current + " points, more than the limit of " + this.limit + ".");
		}
	}
}
