/*
 * Holds one float per row in a heap array sized to the chunk capacity, without tracking nulls: a
 * null write and a reset store 0. The int, long and double accessors convert with casts, and their
 * writes all go through writeFloat, so a subclass that overrides writeFloat sees every typed
 * write.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import java.util.Arrays;

/** Heap chunk of {@code float} values over a Java array; a null write stores 0. */
public class ArrayChunkFloat extends AChunk<Float> implements IChunkFloat {

	protected final float[] values;

	public ArrayChunkFloat(final int capacity) {
		this.values = new float[capacity];
	}

	@Override
	public int capacity() {
		return this.values.length;
	}

	@Override
	public int getBindingType() {
		return 80;
	}

	@Override
	public Float read(final int row) {
		return this.values[row];
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public float readFloat(final int row) {
		return this.values[row];
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			// Any Number is accepted through floatValue, which may round a double or a long; a
			// value that is not a Number fails the cast.
			writeFloat(row, ((Number) value).floatValue());
		}
	}

	/** Writes null: stores 0. */
	protected void writeNull(final int row) {
		this.values[row] = 0;
	}

	@Override
	public void writeFloat(final int row, final float value) {
		this.values[row] = value;
	}

	@Override
	public void addFloat(final int row, final float addedValue) {
		this.values[row] += addedValue;
	}

	@Override
	public int readInt(final int row) {
		return (int) this.values[row];
	}

	@Override
	public void writeInt(final int row, final int value) {
		// An int above 2^24 in magnitude may round, e.g. 16777217 is stored as 16777216.
		writeFloat(row, (float) value);
	}

	@Override
	public long readLong(final int row) {
		return (long) this.values[row];
	}

	@Override
	public void writeLong(final int row, final long value) {
		writeFloat(row, (float) value);
	}

	@Override
	public double readDouble(final int row) {
		return (double) this.values[row];
	}

	@Override
	public void writeDouble(final int row, final double value) {
		// Narrows to float: a double beyond the float range becomes infinity, and extra precision
		// is rounded away.
		writeFloat(row, (float) value);
	}

	@Override
	public void reset() {
		Arrays.fill(this.values, 0);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Estimate of 16 bytes plus 4 per row, e.g. 4112 for 1024 rows.
		return 16L + 4L * this.values.length;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}
}
