/*
 * Reads values addressed by (row, column); implementers supply only the boxed read(row, column),
 * and the typed default methods cast and unbox its result.
 */
package com.ixdaro.tech.chunks.api.table;

/** Values addressed by (row, column). */
public interface ITable {

	Object read(int row, int column);

	default boolean isNull(final int row, final int column) {
		return read(row, column) == null;
	}

	/**
	 * A null cell makes this throw NullPointerException when it is unboxed, as do the Number-based
	 * reads below, so check isNull first on nullable cells.
	 */
	default boolean readBoolean(final int row, final int column) {
		return (Boolean) read(row, column);
	}

	/**
	 * Any Number is accepted, so a Long cell read here is narrowed by intValue; a String cell
	 * throws ClassCastException.
	 */
	default int readInt(final int row, final int column) {
		return ((Number) read(row, column)).intValue();
	}

	default long readLong(final int row, final int column) {
		return ((Number) read(row, column)).longValue();
	}

	default float readFloat(final int row, final int column) {
		return ((Number) read(row, column)).floatValue();
	}

	default double readDouble(final int row, final int column) {
		return ((Number) read(row, column)).doubleValue();
	}
}
