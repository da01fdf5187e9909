/*
 * Holds one double per row in a heap array sized to the chunk capacity, without tracking nulls: a
 * null write and a reset store 0. The int, long and float accessors convert with casts, and their
 * writes all go through writeDouble, so a subclass that overrides writeDouble sees every typed
 * write.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import java.util.Arrays;

/** Heap chunk of {@code double} values over a Java array; a null write stores 0. */
public class ArrayChunkDouble extends AChunk<Double> implements IChunkDouble {

	protected final double[] values;

	public ArrayChunkDouble(final int capacity) {
		this.values = new double[capacity];
	}

	@Override
	public int capacity() {
		return this.values.length;
	}

	@Override
	public int getBindingType() {
		return 96;
	}

	@Override
	public Double read(final int row) {
		return this.values[row];
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public double readDouble(final int row) {
		return this.values[row];
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			// Any Number is accepted through doubleValue; a value that is not a Number fails the
			// cast.
			writeDouble(row, ((Number) value).doubleValue());
		}
	}

	/** Writes null: stores 0. */
	protected void writeNull(final int row) {
		this.values[row] = 0;
	}

	@Override
	public void writeDouble(final int row, final double value) {
		this.values[row] = value;
	}

	@Override
	public void addDouble(final int row, final double addedValue) {
		this.values[row] += addedValue;
	}

	@Override
	public int readInt(final int row) {
		// The cast truncates toward zero and saturates: 2.9 reads as 2, -2.9 as -2, NaN as 0, and
		// values outside the int range as Integer.MIN_VALUE or Integer.MAX_VALUE.
		return (int) this.values[row];
	}

	@Override
	public void writeInt(final int row, final int value) {
		writeDouble(row, (double) value);
	}

	@Override
	public long readLong(final int row) {
		return (long) this.values[row];
	}

	@Override
	public void writeLong(final int row, final long value) {
		// A long above 2^53 in magnitude may round, e.g. 9007199254740993 is stored as
		// 9007199254740992.
		writeDouble(row, (double) value);
	}

	@Override
	public float readFloat(final int row) {
		return (float) this.values[row];
	}

	@Override
	public void writeFloat(final int row, final float value) {
		writeDouble(row, (double) value);
	}

	@Override
	public void reset() {
		Arrays.fill(this.values, 0);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Estimate of 16 bytes plus 8 per row, e.g. 8208 for 1024 rows.
		return 16L + 8L * this.values.length;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}
}
