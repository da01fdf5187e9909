/*
 * Maps and looks up primitive double keys by boxing each into a Double and passing it to the
 * inherited generic map and getPosition.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * The concurrent dictionary of {@code double} keys.
 */
public class ChristmasDictionaryDouble extends ChristmasDictionary.ANumberChristmasDictionary<Double> {

	private static final long serialVersionUID = 1L;

	@Override
	public int mapDouble(final double key) {
		return map(Double.valueOf(key));
	}

	@Override
	public int getDoublePosition(final double key) {
		return getPosition(Double.valueOf(key));
	}
}
