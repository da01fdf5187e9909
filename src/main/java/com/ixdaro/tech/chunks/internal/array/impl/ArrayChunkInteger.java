/*
 * Holds one int per row in a heap array. A configurable default value fills new rows and is stored
 * again by null writes and resets. Nulls are not tracked, so isNull is always false. The long,
 * float and double writers cast and delegate to writeInt, so overriding writeInt covers every
 * typed write.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import java.util.Arrays;

/** Heap chunk of {@code int} values over a Java array; a null write stores the default value. */
public class ArrayChunkInteger extends AChunk<Integer> implements IConcurrentChunkInteger, IChunkPositiveInteger {

	protected final int[] values;

	/** Value of the rows after a reset or a null write. */
	protected final int defaultValue;

	public ArrayChunkInteger(final int capacity) {
		this(capacity, 0);
	}

	public ArrayChunkInteger(final int capacity, final int defaultValue) {
		this.values = new int[capacity];
		this.defaultValue = defaultValue;
		// Java already zero-fills a new array, so the fill is needed only when the default is not
		// zero.
		if (defaultValue != 0) {
			Arrays.fill(this.values, defaultValue);
		}
	}

	@Override
	public int capacity() {
		return this.values.length;
	}

	@Override
	public int getBindingType() {
		return 48;
	}

	@Override
	public Integer read(final int row) {
		return this.values[row];
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public int readInt(final int row) {
		return this.values[row];
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			writeInt(row, ((Number) value).intValue());
		}
	}

	/** Writes null: stores the default value. */
	protected void writeNull(final int row) {
		this.values[row] = this.defaultValue;
	}

	@Override
	public void writeInt(final int row, final int value) {
		this.values[row] = value;
	}

	@Override
	public void addInt(final int row, final int addedValue) {
		// Overflow wraps: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
		this.values[row] += addedValue;
	}

	@Override
	public long readLong(final int row) {
		return (long) this.values[row];
	}

	@Override
	public void writeLong(final int row, final long value) {
		// The cast keeps the low 32 bits, so 4294967297L is stored as 1.
		writeInt(row, (int) value);
	}

	@Override
	public float readFloat(final int row) {
		return (float) this.values[row];
	}

	@Override
	public void writeFloat(final int row, final float value) {
		writeInt(row, (int) value);
	}

	@Override
	public double readDouble(final int row) {
		return (double) this.values[row];
	}

	@Override
	public void writeDouble(final int row, final double value) {
		// Truncates toward zero and saturates at the int bounds: 2.9 is stored as 2, and NaN as 0.
		writeInt(row, (int) value);
	}

	@Override
	public void reset() {
		Arrays.fill(this.values, this.defaultValue);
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
