package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * The concurrent dictionary of {@code long} keys.
 */
public class ChristmasDictionaryLong extends ChristmasDictionary<Long> {

	private static final long serialVersionUID = 1L;

	@Override
	public int mapLong(final long key) {
		return map(Long.valueOf(key));
	}

	@Override
	public int getLongPosition(final long key) {
		return getPosition(Long.valueOf(key));
	}

	@Override
	public int readInt(final int position) {
		return read(position).intValue();
	}

	@Override
	public long readLong(final int position) {
		return read(position).longValue();
	}

	@Override
	public float readFloat(final int position) {
		return read(position).floatValue();
	}

	@Override
	public double readDouble(final int position) {
		return read(position).doubleValue();
	}
}
