package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Reads a table cursor whose columns hold dictionary positions as the values at those positions.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class DictionarizedToPlainTableCursorAdapter implements ITableCursor {

	/** The cursor of positions. */
	private final ITableCursor underlying;

	/** The dictionary of each column, {@code null} for a plain column. */
	private final List<IDictionary<Object>> dictionaries;

	/**
	 * @param underlying a cursor whose columns hold dictionary positions
	 * @param dictionaries the dictionary of each column, {@code null} for a plain column
	 * @return the cursor of values
	 */
	public static ITableCursor create(final ITableCursor underlying, final List<IDictionary<Object>> dictionaries) {
		return new DictionarizedToPlainTableCursorAdapter(underlying, dictionaries);
	}

	@Override
	public void moveToRow(final int row) {
		this.underlying.moveToRow(row);
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public Object read(final int column) {
		final IDictionary<Object> dictionary = this.dictionaries.get(column);
		return dictionary == null ? this.underlying.read(column) : dictionary.read(this.underlying.readInt(column));
	}
}
