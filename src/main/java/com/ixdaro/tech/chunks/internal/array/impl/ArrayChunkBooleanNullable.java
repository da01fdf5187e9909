/*
 * Adds a BitSet of null rows over the boolean array, where a set bit means null. Every row starts
 * null and becomes null again on reset. The parent's write dispatches to the overrides below,
 * which keep the bit and the stored value in step.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;

import java.util.BitSet;

/** Heap chunk of {@code boolean} values that records nulls (all rows start null). */
public class ArrayChunkBooleanNullable extends ArrayChunkBoolean implements IArrayNullable {

	protected final BitSet nulls;

	public ArrayChunkBooleanNullable(final int capacity) {
		super(capacity);
		this.nulls = new BitSet(capacity);
		this.nulls.set(0, capacity);
	}

	@Override
	public Boolean read(final int row) {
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
	public void writeBoolean(final int row, final boolean value) {
		super.writeBoolean(row, value);
		this.nulls.clear(row);
	}

	@Override
	public void reset() {
		super.reset();
		// The bits are set after the parent fills the array with false, so a reset row reads back
		// as null rather than false.
		this.nulls.set(0, capacity());
	}
}
