/*
 * Maps and looks up primitive int keys by boxing each into an Integer and passing it to the
 * inherited generic map and getPosition.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * The concurrent dictionary of {@code int} keys.
 */
public class ChristmasDictionaryInteger extends ChristmasDictionary.ANumberChristmasDictionary<Integer> {

	private static final long serialVersionUID = 1L;

	@Override
	public int mapInt(final int key) {
		return map(Integer.valueOf(key));
	}

	@Override
	public int getIntPosition(final int key) {
		return getPosition(Integer.valueOf(key));
	}
}
