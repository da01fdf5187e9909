/*
 * Maps and looks up primitive float keys by boxing each into a Float and passing it to the
 * inherited generic map and getPosition.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * The concurrent dictionary of {@code float} keys.
 */
public class ChristmasDictionaryFloat extends ChristmasDictionary.ANumberChristmasDictionary<Float> {

	private static final long serialVersionUID = 1L;

	@Override
	public int mapFloat(final float key) {
		return map(Float.valueOf(key));
	}

	@Override
	public int getFloatPosition(final float key) {
		return getPosition(Float.valueOf(key));
	}
}
