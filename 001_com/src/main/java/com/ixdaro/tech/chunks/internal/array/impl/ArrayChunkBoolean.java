package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import java.util.Arrays;

/** Heap chunk of {@code boolean} values over a Java array; a null write stores the default value. */
public class ArrayChunkBoolean extends AChunk<Boolean> implements IChunkBoolean {

	protected final boolean[] values;

	/** Value of the rows after a reset or a null write. */
	protected final boolean defaultValue;

	public ArrayChunkBoolean(final int capacity) {
		this(capacity, (boolean) false);
	}

	public ArrayChunkBoolean(final int capacity, final boolean defaultValue) {
		this.values = new boolean[capacity];
		this.defaultValue = defaultValue;
		if (defaultValue != (boolean) false) {
			Arrays.fill(this.values, defaultValue);
		}
	}

	@Override
	public int capacity() {
		return this.values.length;
	}

	@Override
	public int getBindingType() {
		return 0;
	}

	@Override
	public Boolean read(final int row) {
		return this.values[row];
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public boolean readBoolean(final int row) {
		return this.values[row];
	}

	@Override
	public void write(final int row, final Object value) {
		if (value == null) {
			writeNull(row);
		} else {
			writeBoolean(row, (Boolean) value);
		}
	}

	/** Writes null: stores the default value. */
	protected void writeNull(final int row) {
		this.values[row] = this.defaultValue;
	}

	@Override
	public void writeBoolean(final int row, final boolean value) {
		this.values[row] = value;
	}

	@Override
	public void reset() {
		Arrays.fill(this.values, this.defaultValue);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 16L + 1L * this.values.length;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}
}
