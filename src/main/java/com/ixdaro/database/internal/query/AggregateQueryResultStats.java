/*
 * Accumulates per-query counters: row count, task count and CPU time per aggregation phase. These
 * are held in AtomicLong fields so concurrent tasks can add to them without locking. The
 * wall-clock start and end are plain longs set through Lombok setters. toString converts every
 * time from nanoseconds to whole milliseconds.
 */
package com.ixdaro.database.internal.query;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Setter;

/** Resource tracker associated to a query. */
@Setter
public class AggregateQueryResultStats {
	/** Total number of rows. */
	private final AtomicLong totalRows = new AtomicLong(0);

	/** wall clock time. */
	private long wallTimeStart;
	/**
	 * Both wall-clock values default to 0 until set, so getWallTime gives the real elapsed time
	 * only after both setters have run.
	 */
	private long wallTimeEnd;

	/** CPU time spent in reading rows. */
	private final AtomicLong rowReadingCpuTime = new AtomicLong(0);
	/** CPU time spent dictionarizing. */
	private final AtomicLong dictionarizeCpuTime = new AtomicLong(0);
	/** CPU time spent in creating and merging result points list. */
	private final AtomicLong pointListContributingCpuTime = new AtomicLong(0);
	/** CPU time spent in contributing to results. */
	private final AtomicLong aggregateContributingCpuTime = new AtomicLong(0);
	/** CPU time spent in merging aggregates. */
	private final AtomicLong aggregateMergingCpuTime = new AtomicLong(0);

	/**
	 * Counts tasks, either one at a time through addTask or in batches through addTasks.
	 */
	private final AtomicLong numTasks = new AtomicLong(0);

	/**
	 * addRows adds a batch count and addRow adds one; both feed the same total.
	 */
	public void addRows(long rows) {
		this.totalRows.addAndGet(rows);
	}
	public void addRow() {
		this.totalRows.incrementAndGet();
	}

	/**
	 * Each CPU-time adder adds its argument to a running sum. toString reads these sums as
	 * nanoseconds.
	 */
	public void addRowReadingCpuTime(long rowReadingCpuTime) {
		this.rowReadingCpuTime.addAndGet(rowReadingCpuTime);
	}
	public void addDictionarizeCpuTime(long dictionarizeCpuTime) {
		this.dictionarizeCpuTime.addAndGet(dictionarizeCpuTime);
	}
	public void addPointListContributingCpuTime(long pointListContributingCpuTime) {
		this.pointListContributingCpuTime.addAndGet(pointListContributingCpuTime);
	}
	public void addAggregateContributingCpuTime(long aggregateContributingCpuTime) {
		this.aggregateContributingCpuTime.addAndGet(aggregateContributingCpuTime);
	}
	public void addAggregateMergingCpuTime(long aggregateMergingCpuTime) {
		this.aggregateMergingCpuTime.addAndGet(aggregateMergingCpuTime);
	}

	public void addTasks(long tasks) {
		this.numTasks.addAndGet(tasks);
	}
	public void addTask() {
		this.numTasks.incrementAndGet();
	}

	/**
	 * Example: start 1_000_000 and end 4_500_000 gives 3_500_000 ns, which toString shows as 3 ms
	 * because toMillis truncates.
	 */
	final long getWallTime() {
		return this.wallTimeEnd - this.wallTimeStart;
	}

	@Override
	public String toString() {
		return "AggregateQueryResultStats "
				+ "{ totalRows=" + this.totalRows
				+ ", numTasks=" + this.numTasks
				+ ", wallTime=" + Duration.ofNanos(getWallTime()).toMillis() + " ms"
				+ ", rowReadingCpuTime=" + Duration.ofNanos(this.rowReadingCpuTime.longValue()).toMillis() + " ms"
				+ ", dictionarizeCpuTime=" + Duration.ofNanos(this.dictionarizeCpuTime.longValue()).toMillis() + " ms"
				+ ", pointListContributingCpuTime=" + Duration.ofNanos(this.pointListContributingCpuTime.longValue()).toMillis() + " ms"
				+ ", aggregateContributingCpuTime=" + Duration.ofNanos(this.aggregateContributingCpuTime.longValue()).toMillis() + " ms"
				+ ", aggregateMergingCpuTime=" + Duration.ofNanos(this.aggregateMergingCpuTime.longValue()).toMillis() + " ms"
				+ "}";
	}
}
