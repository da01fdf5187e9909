package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.cursor.ACursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns the rows of a list query into the distinct rows of a distinct query.
 */
public final class DistinctCursorUtil {

	private DistinctCursorUtil() {}

	/**
	 * Reads a cursor of dictionarized rows to its end and gives its distinct rows, as plain values,
	 * in the order they first appear.
	 *
	 * @param cursor the rows; its dictionarized fields hold dictionary positions
	 * @param dictionaries the dictionary of each field, {@code null} for a plain field
	 * @return a cursor over the distinct rows, in plain values
	 */
	public static ICursor toDistinctRecordCursor(final ICursor cursor, final List<IDictionary<?>> dictionaries) {
		final IRecordFormat format = cursor.getRecordFormat();
		// Rows are compared on their dictionarized values: two equal positions are two equal values.
		final Set<List<Object>> distinctRows = new LinkedHashSet<>();
		while (cursor.next()) {
			distinctRows.add(Arrays.asList(cursor.getRecord().toTuple()));
		}
		final IRecordFormat plainFormat = IRecordFormat.undictionarize(format, dictionaries::get);
		final List<IRecordReader> records = new ArrayList<>(distinctRows.size());
		for (final List<Object> row : distinctRows) {
			final Object[] tuple = row.toArray();
			for (int f = 0; f < tuple.length; f++) {
				final IDictionary<?> dictionary = dictionaries.get(f);
				if (dictionary != null && Types.isDictionarized(format.getType(f)) && tuple[f] instanceof Integer position) {
					tuple[f] = dictionary.read(position);
				}
			}
			records.add(plainFormat.newRecord(tuple));
		}
		return new ListCursor(plainFormat, records);
	}

	/** A cursor over records held in a list. */
	private static final class ListCursor extends ACursor {

		private final IRecordFormat format;
		private final List<IRecordReader> records;
		private int current = -1;

		private ListCursor(final IRecordFormat format, final List<IRecordReader> records) {
			this.format = format;
			this.records = records;
		}

		@Override
		public boolean next() {
			if (this.current + 1 < this.records.size()) {
				this.current++;
				return true;
			}
			return false;
		}

		@Override
		public boolean hasNext() {
			return this.current + 1 < this.records.size();
		}

		@Override
		public IRecordReader getRecord() {
			return this.records.get(this.current);
		}

		@Override
		public int getCurrentRow() {
			return this.current;
		}

		@Override
		public IRecordFormat getRecordFormat() {
			return this.format;
		}
	}
}
