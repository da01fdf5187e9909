package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * The concurrent dictionary of {@code double} keys.
 */
public class ChristmasDictionaryDouble extends ChristmasDictionary<Double> {

	private static final long serialVersionUID = 1L;

	@Override
	public int mapDouble(final double key) {
		return map(Double.valueOf(key));
	}

	@Override
	public int getDoublePosition(final double key) {
		return getPosition(Double.valueOf(key));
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
