package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * The concurrent dictionary of {@code float} keys.
 */
public class ChristmasDictionaryFloat extends ChristmasDictionary<Float> {

	private static final long serialVersionUID = 1L;

	@Override
	public int mapFloat(final float key) {
		return map(Float.valueOf(key));
	}

	@Override
	public int getFloatPosition(final float key) {
		return getPosition(Float.valueOf(key));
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
