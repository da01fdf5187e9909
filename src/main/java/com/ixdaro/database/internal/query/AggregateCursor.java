/*
 * Steps a point cursor and an aggregate cursor in lockstep and exposes the current row of each
 * through this object, so no reader is allocated per row. next requires both cursors to end
 * together, and close releases both.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/** Implementation of an aggregate cursor which uses flyweight pattern. */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class AggregateCursor implements IAggregateCursor, IAggregateCursor.IAggregatedPointReader {

	/**
	 * The internal point cursor.
	 */
	ICursor pointReader;

	/** The internal aggregate cursor reader. */
	ICursor aggregateReader;

	@Override
	public IRecordFormat getPointFormat() {
		return this.pointReader.getRecordFormat();
	}

	@Override
	public IRecordFormat getAggregateFormat() {
		return this.aggregateReader.getRecordFormat();
	}

	@Override
	public IRecordReader getPointReader() {
		return this.pointReader.getRecord();
	}

	@Override
	public IRecordReader getAggregateReader() {
		return this.aggregateReader.getRecord();
	}

	@Override
	public boolean next() {
		// Both cursors advance before the comparison; with 3 points and 2 aggregates, the third
		// call throws.
		final boolean pointHasNext = this.pointReader.next();
		final boolean aggregateHasNext = this.aggregateReader.next();
		if (pointHasNext == aggregateHasNext) {
			return pointHasNext;
		} else {
			throw new IllegalStateException("Unaligned cursors,"
					+ " points has next : " + pointHasNext
					+ ", aggregate has next: " + aggregateHasNext);
		}
	}

	@Override
	public Iterator<IAggregatedPointReader> iterator() {
		return new Iterator<>() {

			@Override
			public boolean hasNext() {
				// Only the point cursor is asked; misalignment with the aggregate cursor surfaces
				// in next.
				return AggregateCursor.this.pointReader.hasNext();
			}

			@Override
			public IAggregatedPointReader next() {
				if (AggregateCursor.this.next()) {
					// The cursor itself is the element, so a kept reference shows the later row
					// after the next advance.
					return AggregateCursor.this;
				}
				throw new NoSuchElementException();
			}
		};
	}

	@Override
	public void close() {
		this.pointReader.close();
		this.aggregateReader.close();
	}
}
