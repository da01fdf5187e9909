/*
 * Writes values into an array by position; implementers supply only write(int, Object), and each
 * typed default method boxes its primitive argument and forwards it there.
 */
package com.ixdaro.tech.chunks.api.arrays;

/** Writes values by position. */
public interface IArrayWriter {

	void write(int position, Object value);

	default void writeBoolean(final int position, final boolean value) {
		write(position, value);
	}

	default void writeInt(final int position, final int value) {
		write(position, value);
	}

	default void writeLong(final int position, final long value) {
		write(position, value);
	}

	default void writeFloat(final int position, final float value) {
		write(position, value);
	}

	default void writeDouble(final int position, final double value) {
		write(position, value);
	}
}
