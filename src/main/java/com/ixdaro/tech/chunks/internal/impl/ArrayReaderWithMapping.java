/*
 * Presents an underlying positional reader in a different order. Each accessor looks the position
 * up in a Trove int-to-int map and reads the underlying reader at the result. The typed read is
 * forwarded, so no boxing is added.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import gnu.trove.map.TIntIntMap;

/** Reads position p of an underlying reader at position {@code mapping.get(p)}. */
public class ArrayReaderWithMapping implements IPositionalReader {

	protected final IPositionalReader underlying;

	protected final TIntIntMap mapping;

	public ArrayReaderWithMapping(final IPositionalReader underlying, final TIntIntMap mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	@Override
	public Object read(final int position) {
		// A position missing from the map uses the map's no-entry value as the underlying
		// position; Trove's default no-entry value is 0.
		return this.underlying.read(this.mapping.get(position));
	}

	@Override
	public boolean isNull(final int position) {
		return this.underlying.isNull(this.mapping.get(position));
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.underlying.readBoolean(this.mapping.get(position));
	}

	@Override
	public int readInt(final int position) {
		return this.underlying.readInt(this.mapping.get(position));
	}

	@Override
	public long readLong(final int position) {
		return this.underlying.readLong(this.mapping.get(position));
	}

	@Override
	public float readFloat(final int position) {
		return this.underlying.readFloat(this.mapping.get(position));
	}

	@Override
	public double readDouble(final int position) {
		return this.underlying.readDouble(this.mapping.get(position));
	}
}
