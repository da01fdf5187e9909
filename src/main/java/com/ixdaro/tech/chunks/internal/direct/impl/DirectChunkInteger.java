/*
 * Stores one int per row in a native segment, at the row index. Null writes and resets store a
 * configurable default. The long, float and double accessors convert through readInt or writeInt,
 * so an override of writeInt sees every write. Nulls are not recorded.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import java.lang.foreign.ValueLayout;

/** Chunk of {@code int} values in native memory; a null write stores the default value. */
public class DirectChunkInteger extends ADirectChunk<Integer> implements IConcurrentChunkInteger {

	/** Value of the rows after a reset or a null write. */
	protected final int defaultValue;

	public DirectChunkInteger(final int chunkSize, final INativeMemoryAllocator allocator) {
		this(chunkSize, 0, allocator);
	}

	public DirectChunkInteger(final int chunkSize, final int defaultValue, final INativeMemoryAllocator allocator) {
		// 4 is the byte size of each int row. Only a non-zero default triggers the fill; with a
		// zero default the rows are left as they were allocated.
		super(chunkSize, 4, allocator);
		this.defaultValue = defaultValue;
		if (defaultValue != 0) {
			reset();
		}
	}

	@Override
	public int getBindingType() {
		return 48;
	}

	@Override
	public Integer read(final int row) {
		return readInt(row);
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public int readInt(final int row) {
		return this.segment.getAtIndex(ValueLayout.JAVA_INT_UNALIGNED, row);
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			// intValue truncates, so a Double 3.7 stores 3. A value that is not a Number fails the
			// cast.
			writeInt(row, ((Number) value).intValue());
		}
	}

	/** Writes null: stores the default value. */
	protected void writeNull(final int row) {
		writeInt(row, this.defaultValue);
	}

	@Override
	public void writeInt(final int row, final int value) {
		this.segment.setAtIndex(ValueLayout.JAVA_INT_UNALIGNED, row, value);
	}

	@Override
	public void addInt(final int row, final int addedValue) {
		// Overflow wraps: Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
		writeInt(row, readInt(row) + addedValue);
	}

	@Override
	public long readLong(final int row) {
		return (long) readInt(row);
	}

	@Override
	public void writeLong(final int row, final long value) {
		// Keeps the low 32 bits, so 4294967297L stores 1.
		writeInt(row, (int) value);
	}

	@Override
	public float readFloat(final int row) {
		// Ints above 2^24 may round when read as a float.
		return (float) readInt(row);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		// Truncates toward zero; NaN gives 0, and values out of range clamp to the int limits.
		writeInt(row, (int) value);
	}

	@Override
	public double readDouble(final int row) {
		return (double) readInt(row);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		writeInt(row, (int) value);
	}

	@Override
	public void reset() {
		for (int row = 0; row < this.capacity; row++) {
			writeInt(row, this.defaultValue);
		}
	}
}
