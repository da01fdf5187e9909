package com.ixdaro.database.internal.query;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A cursor over the points of an aggregate result and their aggregates.
 */
public interface IAggregateCursor extends Iterable<IAggregateCursor.IAggregatedPointReader>, AutoCloseable {

	/** @return the format of the points */
	IRecordFormat getPointFormat();

	/** @return the format of the aggregates */
	IRecordFormat getAggregateFormat();

	/** @return the current point */
	IRecordReader getPointReader();

	/** @return the aggregates of the current point */
	IRecordReader getAggregateReader();

	/** @return whether the cursor moved to a next point */
	boolean next();

	@Override
	void close();

	/** Reads one point and its aggregates. */
	interface IAggregatedPointReader {

		/** @return the point */
		IRecordReader getPointReader();

		/** @return its aggregates */
		IRecordReader getAggregateReader();
	}
}
