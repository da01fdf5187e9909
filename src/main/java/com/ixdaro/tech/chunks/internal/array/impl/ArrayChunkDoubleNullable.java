/*
 * Tracks nulls for a double chunk with a BitSet whose set bits mark null rows, all set at
 * construction and after reset. Every typed write reaches writeDouble, which clears the bit, and a
 * null write sets it.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;

import java.util.BitSet;

/** Heap chunk of {@code double} values that records nulls (all rows start null). */
public class ArrayChunkDoubleNullable extends ArrayChunkDouble implements IArrayNullable {

	protected final BitSet nulls;

	public ArrayChunkDoubleNullable(final int capacity) {
		super(capacity);
		this.nulls = new BitSet(capacity);
		this.nulls.set(0, capacity);
	}

	@Override
	public Double read(final int row) {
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
	public void writeDouble(final int row, final double value) {
		super.writeDouble(row, value);
		this.nulls.clear(row);
	}

	@Override
	public void addDouble(final int row, final double addedValue) {
		// Goes through readDouble and writeDouble so that the row stops being null. A null row
		// holds 0, so adding 2.5 to it gives 2.5. The parent's in-place += would leave the bit
		// set.
		writeDouble(row, readDouble(row) + addedValue);
	}

	@Override
	public void reset() {
		super.reset();
		this.nulls.set(0, capacity());
	}
}
