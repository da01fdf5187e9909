/*
 * Stores one long per row in a native segment, at the row index. Null writes and resets store a
 * configurable default. The int, float and double accessors convert through readLong or writeLong,
 * so an override of writeLong sees every write. Nulls are not recorded.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import java.lang.foreign.ValueLayout;

/** Chunk of {@code long} values in native memory; a null write stores the default value. */
public class DirectChunkLong extends ADirectChunk<Long> implements IConcurrentChunkLong {

	/** Value of the rows after a reset or a null write. */
	protected final long defaultValue;

	public DirectChunkLong(final int chunkSize, final INativeMemoryAllocator allocator) {
		this(chunkSize, (long) 0, allocator);
	}

	public DirectChunkLong(final int chunkSize, final long defaultValue, final INativeMemoryAllocator allocator) {
		// 8 is the byte size of each long row. A zero default skips the fill.
		super(chunkSize, 8, allocator);
		this.defaultValue = defaultValue;
		if (defaultValue != (long) 0) {
			reset();
		}
	}

	@Override
	public int getBindingType() {
		return 64;
	}

	@Override
	public Long read(final int row) {
		return readLong(row);
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public long readLong(final int row) {
		return this.segment.getAtIndex(ValueLayout.JAVA_LONG_UNALIGNED, row);
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			// longValue truncates, so a Double 2.5 stores 2.
			writeLong(row, ((Number) value).longValue());
		}
	}

	/** Writes null: stores the default value. */
	protected void writeNull(final int row) {
		writeLong(row, this.defaultValue);
	}

	@Override
	public void writeLong(final int row, final long value) {
		this.segment.setAtIndex(ValueLayout.JAVA_LONG_UNALIGNED, row, value);
	}

	@Override
	public void addLong(final int row, final long addedValue) {
		// Overflow wraps: Long.MAX_VALUE plus 1 stores Long.MIN_VALUE.
		writeLong(row, readLong(row) + addedValue);
	}

	@Override
	public int readInt(final int row) {
		// Keeps the low 32 bits, so 4294967297L reads as 1.
		return (int) readLong(row);
	}

	@Override
	public void writeInt(final int row, final int value) {
		writeLong(row, (long) value);
	}

	@Override
	public float readFloat(final int row) {
		return (float) readLong(row);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		writeLong(row, (long) value);
	}

	@Override
	public double readDouble(final int row) {
		// Longs above 2^53 may round when read as a double.
		return (double) readLong(row);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		// Truncates toward zero; NaN gives 0, and values out of range clamp to the long limits.
		writeLong(row, (long) value);
	}

	@Override
	public void reset() {
		for (int row = 0; row < this.capacity; row++) {
			writeLong(row, this.defaultValue);
		}
	}
}
