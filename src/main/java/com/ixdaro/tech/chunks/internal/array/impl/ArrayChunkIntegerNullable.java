/*
 * Adds a BitSet of null rows over the int chunk, all set at construction and after reset. The
 * one-argument parent constructor makes the default 0, so a null row holds 0 beneath its set bit.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;

import java.util.BitSet;

/** Heap chunk of {@code int} values that records nulls (all rows start null). */
public class ArrayChunkIntegerNullable extends ArrayChunkInteger implements IArrayNullable {

	protected final BitSet nulls;

	public ArrayChunkIntegerNullable(final int capacity) {
		super(capacity);
		this.nulls = new BitSet(capacity);
		this.nulls.set(0, capacity);
	}

	@Override
	public Integer read(final int row) {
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
	public void writeInt(final int row, final int value) {
		super.writeInt(row, value);
		this.nulls.clear(row);
	}

	@Override
	public void addInt(final int row, final int addedValue) {
		// Reads and rewrites through writeInt so that the null bit is cleared. On a null row the
		// underlying 0 makes adding 5 give 5.
		writeInt(row, readInt(row) + addedValue);
	}

	@Override
	public void reset() {
		super.reset();
		this.nulls.set(0, capacity());
	}
}
