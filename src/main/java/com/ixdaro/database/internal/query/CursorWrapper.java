package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.utils.ICursorConverter;
import com.ixdaro.tech.records.api.ICursor;

import java.util.Iterator;

/**
 * {@link Iterable} on a {@link ICursor}.
 *
 * @param <T> iterated type
 */
public class CursorWrapper<T> implements Iterable<T> {

	private final ICursor cursor;
	private final ICursorConverter<T> converter;

	/**
	 * Constructor.
	 * @param cursor a cursor
	 * @param converter a converter to get the iterated object from the wrapped cursor
	 *
	 */
	public CursorWrapper(ICursor cursor, ICursorConverter<T> converter) {
		this.cursor = cursor;
		this.converter = converter;
	}

	@Override
	public Iterator<T> iterator() {
		// Every iterator shares the single cursor, so the data can be walked only once in total.
		return new Iterator<>() {

			@Override
			public boolean hasNext() {
				return cursor.hasNext();
			}

			@Override
			public T next() {
				// Does not check hasNext first. The return value of cursor.next is ignored, and
				// the converter reads the current row.
				cursor.next();
				return converter.mapRow(cursor);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
