package com.ixdaro.tech.chunks.internal;

/** A chunk of {@code long} values. */
public interface IChunkLong extends IChunk<Long> {

	/** Whether the row holds the value. */
	default boolean equals(final int row, final long value) {
		return readLong(row) == value;
	}

	/** Writes the value in every row. */
	default void fill(final long value) {
		for (int i = 0; i < capacity(); i++) {
			writeLong(i, value);
		}
	}
}
