/*
 * Maps and looks up primitive long keys by boxing each into a Long and passing it to the inherited
 * generic map and getPosition.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * The concurrent dictionary of {@code long} keys.
 */
public class ChristmasDictionaryLong extends ChristmasDictionary.ANumberChristmasDictionary<Long> {

	private static final long serialVersionUID = 1L;

	@Override
	public int mapLong(final long key) {
		return map(Long.valueOf(key));
	}

	@Override
	public int getLongPosition(final long key) {
		return getPosition(Long.valueOf(key));
	}
}
