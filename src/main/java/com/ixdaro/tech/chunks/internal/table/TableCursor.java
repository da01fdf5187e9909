/*
 * Builds ITableCursor views that read one row at a time. moveToRow only stores a row index, and
 * each later read passes that row and the requested column to the underlying source. The table
 * cursor forwards each typed read to the table. The point cursor reads int coordinates through a
 * (row, column) function and converts them for the other types. Before any moveToRow the row field
 * is 0.
 */
package com.ixdaro.tech.chunks.internal.table;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;

import java.util.function.IntBinaryOperator;

/** Cursors over the rows of tables. */
public final class TableCursor {

	private TableCursor() {}

	/** A cursor over the rows of an aggregate store. */
	public static ITableCursor create(final IAggregateStore store) {
		// The column count comes from the store itself, so the cursor exposes all of the store's
		// columns.
		return create(store, store.getColumnCount());
	}

	/** A cursor over the points (rows of coordinates) of a point dictionary. */
	public static ITableCursor create(final IFixedLengthIntegerArrayDictionary points) {
		// Each point is a row and each coordinate a column: with points of length 3, readInt(2)
		// after moveToRow(5) returns readCoordinate(5, 2).
		return new IntCursor(points.getPointLength(), points::readCoordinate);
	}

	/** A cursor over the rows of a table of {@code columnCount} columns. */
	public static ITableCursor create(final ITable table, final int columnCount) {
		return new ITableCursor() {

			// The row is not checked here; each read below hands it to the table with the column.
			private int row;

			@Override
			public void moveToRow(final int row) {
				this.row = row;
			}

			@Override
			public int size() {
				// size() is the column count given at creation, not a number of rows.
				return columnCount;
			}

			@Override
			public Object read(final int column) {
				return table.read(this.row, column);
			}

			@Override
			public boolean isNull(final int column) {
				return table.isNull(this.row, column);
			}

			@Override
			public boolean readBoolean(final int column) {
				return table.readBoolean(this.row, column);
			}

			@Override
			public int readInt(final int column) {
				return table.readInt(this.row, column);
			}

			@Override
			public long readLong(final int column) {
				return table.readLong(this.row, column);
			}

			@Override
			public float readFloat(final int column) {
				return table.readFloat(this.row, column);
			}

			@Override
			public double readDouble(final int column) {
				return table.readDouble(this.row, column);
			}
		};
	}

	/** Cursor over a table of ints given by a (row, column) reader. */
	private static final class IntCursor implements ITableCursor {

		private final int columnCount;

		private final IntBinaryOperator reader;

		private int row;

		private IntCursor(final int columnCount, final IntBinaryOperator reader) {
			this.columnCount = columnCount;
			this.reader = reader;
		}

		@Override
		public void moveToRow(final int row) {
			this.row = row;
		}

		@Override
		public int size() {
			return this.columnCount;
		}

		@Override
		public Object read(final int column) {
			// The int coordinate is returned boxed as an Integer.
			return readInt(column);
		}

		@Override
		public boolean isNull(final int column) {
			// Coordinates are plain ints, so no cell of a point is ever null.
			return false;
		}

		@Override
		public int readInt(final int column) {
			return this.reader.applyAsInt(this.row, column);
		}

		@Override
		public long readLong(final int column) {
			// The wider reads convert the int coordinate; the float conversion rounds ints whose
			// magnitude is beyond 2^24.
			return readInt(column);
		}

		@Override
		public float readFloat(final int column) {
			return readInt(column);
		}

		@Override
		public double readDouble(final int column) {
			return readInt(column);
		}
	}
}
