/*
 * Presents one row of a composite column as the buffer that user defined aggregation functions
 * read and write. Each call reads the row's Object[] from the column again. A write grows the
 * array when the position is past its end, then stores the array back, so the column always holds
 * the latest values. Positions that were never written read as null, and the add methods treat
 * null as zero.
 */
package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;

import java.util.Arrays;

/**
 * The buffer of one row of a composite column: the row holds an {@code Object[]} of buffer values,
 * which grows as values are written.
 */
class RowBuffer implements IWritableBuffer, IArrayReader {

	protected final ICompositeReadableColumn column;
	protected final int row;

	RowBuffer(final ICompositeReadableColumn column, final int row) {
		this.column = column;
		this.row = row;
	}

	/**
	 * A null row reads as an empty array, so an unwritten row has size zero and every position in
	 * it reads null.
	 */
	protected Object[] values() {
		final Object values = this.column.read(this.row);
		return values == null ? new Object[0] : (Object[]) values;
	}

	@Override
	public int size() {
		return values().length;
	}

	@Override
	public Object read(final int position) {
		final Object[] values = values();
		return position < values.length ? values[position] : null;
	}

	@Override
	public void write(final int position, final Object value) {
		Object[] values = values();
		if (position >= values.length) {
			// The array grows to exactly position + 1: writing position 3 into a 2-element array
			// gives 4 elements, with position 2 left null.
			values = Arrays.copyOf(values, position + 1);
		}
		// The array is written back even when it did not grow, because a null row produces a fresh
		// array that the column has never held. The write requires the column to be an
		// ICompositeColumn.
		values[position] = value;
		((ICompositeColumn) this.column).write(this.row, values);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		// A null slot starts from 0, so adding 5 to an unwritten position stores 5.
		write(position, (read(position) == null ? 0 : readInt(position)) + addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		write(position, (read(position) == null ? 0L : readLong(position)) + addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		write(position, (read(position) == null ? 0f : readFloat(position)) + addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		write(position, (read(position) == null ? 0d : readDouble(position)) + addedValue);
	}

	@Override
	public IArrayCursor createArrayCursor() {
		throw new UnsupportedOperationException("A row buffer has no cursor.");
	}
}
