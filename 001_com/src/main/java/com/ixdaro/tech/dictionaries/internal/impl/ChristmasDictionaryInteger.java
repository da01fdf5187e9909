package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * The concurrent dictionary of {@code int} keys.
 */
public class ChristmasDictionaryInteger extends ChristmasDictionary<Integer> {

	private static final long serialVersionUID = 1L;

	@Override
	public int mapInt(final int key) {
		return map(Integer.valueOf(key));
	}

	@Override
	public int getIntPosition(final int key) {
		return getPosition(Integer.valueOf(key));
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
