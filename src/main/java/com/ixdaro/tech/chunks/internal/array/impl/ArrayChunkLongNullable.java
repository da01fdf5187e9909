/*
 * Tracks nulls for a long chunk with a BitSet whose set bits mark null rows, all set at
 * construction and after reset. The one-argument parent constructor makes the default 0, so a null
 * row holds 0 beneath its bit.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;

import java.util.BitSet;

/** Heap chunk of {@code long} values that records nulls (all rows start null). */
public class ArrayChunkLongNullable extends ArrayChunkLong implements IArrayNullable {

	protected final BitSet nulls;

	public ArrayChunkLongNullable(final int capacity) {
		super(capacity);
		this.nulls = new BitSet(capacity);
		this.nulls.set(0, capacity);
	}

	@Override
	public Long read(final int row) {
		return this.nulls.get(row) ? null : super.read(row);
	}

	@Override
	public boolean isNull(final int row) {
		return this.nulls.get(row);
	}

	@Override
	protected void writeNull(final int row) {
		super.writeNull(row);
		this.nulls.set(row);
	}

	@Override
	public void writeLong(final int row, final long value) {
		super.writeLong(row, value);
		this.nulls.clear(row);
	}

	@Override
	public void addLong(final int row, final long addedValue) {
		// Reads and rewrites through writeLong so that the null bit is cleared. On a null row the
		// underlying 0 makes adding 7 give 7.
		writeLong(row, readLong(row) + addedValue);
	}

	@Override
	public void reset() {
		super.reset();
		this.nulls.set(0, capacity());
	}
}
