/*
 * Holds one long per row in a heap array. A configurable default value fills new rows and is
 * stored again by null writes and resets. Nulls are not tracked, so isNull is always false. The
 * int, float and double writers cast and delegate to writeLong, so overriding writeLong covers
 * every typed write.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import java.util.Arrays;

/** Heap chunk of {@code long} values over a Java array; a null write stores the default value. */
public class ArrayChunkLong extends AChunk<Long> implements IConcurrentChunkLong {

	protected final long[] values;

	/** Value of the rows after a reset or a null write. */
	protected final long defaultValue;

	public ArrayChunkLong(final int capacity) {
		this(capacity, (long) 0);
	}

	public ArrayChunkLong(final int capacity, final long defaultValue) {
		this.values = new long[capacity];
		this.defaultValue = defaultValue;
		// Java already zero-fills a new array, so the fill is needed only when the default is not
		// zero.
		if (defaultValue != (long) 0) {
			Arrays.fill(this.values, defaultValue);
		}
	}

	@Override
	public int capacity() {
		return this.values.length;
	}

	@Override
	public int getBindingType() {
		return 64;
	}

	@Override
	public Long read(final int row) {
		return this.values[row];
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public long readLong(final int row) {
		return this.values[row];
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			writeLong(row, ((Number) value).longValue());
		}
	}

	/** Writes null: stores the default value. */
	protected void writeNull(final int row) {
		this.values[row] = this.defaultValue;
	}

	@Override
	public void writeLong(final int row, final long value) {
		this.values[row] = value;
	}

	@Override
	public void addLong(final int row, final long addedValue) {
		// Overflow wraps: Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
		this.values[row] += addedValue;
	}

	@Override
	public int readInt(final int row) {
		// The cast keeps the low 32 bits, so a stored 4294967297 reads as 1.
		return (int) this.values[row];
	}

	@Override
	public void writeInt(final int row, final int value) {
		writeLong(row, (long) value);
	}

	@Override
	public float readFloat(final int row) {
		return (float) this.values[row];
	}

	@Override
	public void writeFloat(final int row, final float value) {
		writeLong(row, (long) value);
	}

	@Override
	public double readDouble(final int row) {
		// Values above 2^53 in magnitude may round when widened to double.
		return (double) this.values[row];
	}

	@Override
	public void writeDouble(final int row, final double value) {
		// Truncates toward zero and saturates at the long bounds; NaN is stored as 0.
		writeLong(row, (long) value);
	}

	@Override
	public void reset() {
		Arrays.fill(this.values, this.defaultValue);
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
