package com.ixdaro.tech.chunks.api.arrays;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/** Reads values by position. */
public interface IPositionalReader {

	/** Reads the value at a position, boxed. */
	Object read(int position);

	/** Whether the value at a position is null. */
	default boolean isNull(final int position) {
		return read(position) == null;
	}

	default boolean readBoolean(final int position) {
		return (Boolean) read(position);
	}

	default int readInt(final int position) {
		return ((Number) read(position)).intValue();
	}

	default long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	default float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}

	default double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	/** Reads the vector at a position. */
	default IVector readVector(final int position) {
		return (IVector) read(position);
	}
}
