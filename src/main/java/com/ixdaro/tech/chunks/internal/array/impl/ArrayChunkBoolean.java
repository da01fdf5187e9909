/*
 * Stores one boolean per row in a heap array whose length is the chunk capacity, without recording
 * nulls: a null write and a reset both leave false, so reads never return null. The generic write
 * picks writeNull or writeBoolean, and subclasses override those two to track nulls.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import java.util.Arrays;

/** Heap chunk of {@code boolean} values over a Java array; a null write stores false. */
public class ArrayChunkBoolean extends AChunk<Boolean> implements IChunkBoolean {

	protected final boolean[] values;

	public ArrayChunkBoolean(final int capacity) {
		this.values = new boolean[capacity];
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
			// A non-null value must be a Boolean; any other type fails the cast with a
			// ClassCastException.
			writeBoolean(row, (Boolean) value);
		}
	}

	/** Writes null: stores false. */
	protected void writeNull(final int row) {
		this.values[row] = false;
	}

	@Override
	public void writeBoolean(final int row, final boolean value) {
		this.values[row] = value;
	}

	@Override
	public void reset() {
		Arrays.fill(this.values, false);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Estimate of a fixed 16 bytes plus one byte per row, e.g. 1016 for a capacity of 1000.
		return 16L + 1L * this.values.length;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}
}
