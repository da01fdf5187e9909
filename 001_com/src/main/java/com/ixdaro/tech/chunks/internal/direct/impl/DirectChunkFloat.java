package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import java.lang.foreign.ValueLayout;

/** Chunk of {@code float} values in native memory; a null write stores the default value. */
public class DirectChunkFloat extends ADirectChunk<Float> implements IChunkFloat {

	/** Value of the rows after a reset or a null write. */
	protected final float defaultValue;

	public DirectChunkFloat(final int chunkSize, final INativeMemoryAllocator allocator) {
		this(chunkSize, (float) 0, allocator);
	}

	public DirectChunkFloat(final int chunkSize, final float defaultValue, final INativeMemoryAllocator allocator) {
		super(chunkSize, 4, allocator);
		this.defaultValue = defaultValue;
		if (defaultValue != (float) 0) {
			reset();
		}
	}

	@Override
	public int getBindingType() {
		return 80;
	}

	@Override
	public Float read(final int row) {
		return readFloat(row);
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public float readFloat(final int row) {
		return this.segment.getAtIndex(ValueLayout.JAVA_FLOAT_UNALIGNED, row);
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			writeFloat(row, ((Number) value).floatValue());
		}
	}

	/** Writes null: stores the default value. */
	protected void writeNull(final int row) {
		writeFloat(row, this.defaultValue);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		this.segment.setAtIndex(ValueLayout.JAVA_FLOAT_UNALIGNED, row, value);
	}

	@Override
	public void addFloat(final int row, final float addedValue) {
		writeFloat(row, readFloat(row) + addedValue);
	}

	@Override
	public int readInt(final int row) {
		return (int) readFloat(row);
	}

	@Override
	public void writeInt(final int row, final int value) {
		writeFloat(row, (float) value);
	}

	@Override
	public long readLong(final int row) {
		return (long) readFloat(row);
	}

	@Override
	public void writeLong(final int row, final long value) {
		writeFloat(row, (float) value);
	}

	@Override
	public double readDouble(final int row) {
		return (double) readFloat(row);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		writeFloat(row, (float) value);
	}

	@Override
	public void reset() {
		for (int row = 0; row < this.capacity; row++) {
			writeFloat(row, this.defaultValue);
		}
	}
}
