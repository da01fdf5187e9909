/*
 * Tracks nulls for a float chunk with a BitSet whose set bits mark null rows, all set at
 * construction and after reset. Every typed write reaches writeFloat, which clears the bit, and a
 * null write sets it.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;

import java.util.BitSet;

/** Heap chunk of {@code float} values that records nulls (all rows start null). */
public class ArrayChunkFloatNullable extends ArrayChunkFloat implements IArrayNullable {

	protected final BitSet nulls;

	public ArrayChunkFloatNullable(final int capacity) {
		super(capacity);
		this.nulls = new BitSet(capacity);
		this.nulls.set(0, capacity);
	}

	@Override
	public Float read(final int row) {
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
	public void writeFloat(final int row, final float value) {
		super.writeFloat(row, value);
		this.nulls.clear(row);
	}

	@Override
	public void addFloat(final int row, final float addedValue) {
		// Goes through readFloat and writeFloat so that the row stops being null. A null row holds
		// 0, so adding 1.5 to it gives 1.5. The parent's in-place += would leave the bit set.
		writeFloat(row, readFloat(row) + addedValue);
	}

	@Override
	public void reset() {
		super.reset();
		this.nulls.set(0, capacity());
	}
}
