/*
 * Adds writing by (row, column) to the table's reads; implementers supply only write(row, column,
 * Object), and each typed default method boxes its primitive and forwards it.
 */
package com.ixdaro.tech.chunks.api.table;

/** A table whose values can be written by (row, column). */
public interface IWritableTable extends ITable {

	void write(int row, int column, Object value);

	/**
	 * write always receives the wrapper of the primitive; for example, writeInt(r, c, 5) passes an
	 * Integer 5.
	 */
	default void writeBoolean(final int row, final int column, final boolean value) {
		write(row, column, value);
	}

	default void writeInt(final int row, final int column, final int value) {
		write(row, column, value);
	}

	default void writeLong(final int row, final int column, final long value) {
		write(row, column, value);
	}

	default void writeFloat(final int row, final int column, final float value) {
		write(row, column, value);
	}

	default void writeDouble(final int row, final int column, final double value) {
		write(row, column, value);
	}
}
