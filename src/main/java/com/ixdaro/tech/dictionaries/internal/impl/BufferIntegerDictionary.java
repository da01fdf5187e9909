/*
 * Stores int keys on-heap in one growable array indexed by position. The inherited
 * AbstractDictionary calls keyCapacity, expandKeys, storeKey, equals and readHashCode to do its
 * table work. No hashes are stored; each is recomputed from its key. The int-specific calls box
 * the value and take the generic map and getPosition path.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.private_.impl.AbstractDictionary;

import java.util.Arrays;

/**
 * An on-heap dictionary of int keys.
 */
public class BufferIntegerDictionary extends AbstractDictionary<Integer> {

	private static final long serialVersionUID = 1L;

	/** The keys, by position. */
	protected int[] keys;

	/**
	 * @param initialCapacity the number of keys expected
	 */
	public BufferIntegerDictionary(final int initialCapacity) {
		super(initialCapacity, false);
		// Math.max keeps the length at least one, so the doubling in expandKeys still grows the
		// array when the initial capacity is zero.
		this.keys = new int[Math.max(1, initialCapacity)];
	}

	@Override
	public int keyCapacity() {
		return this.keys.length;
	}

	@Override
	protected void expandKeys(final int capacity) {
		// Grows to the larger of the request and double the length: a length of 4 asked for 5
		// becomes max(5, 8) = 8.
		this.keys = Arrays.copyOf(this.keys, Math.max(capacity, 2 * this.keys.length));
		this.order = computeOrder(this.keys.length);
	}

	@Override
	public int readHashCode(final int position) {
		// Recomputed from the stored key on every call, since no hash array is kept.
		return hashCode(this.keys[position]);
	}

	@Override
	public Integer read(final int position) {
		return this.keys[position];
	}

	@Override
	public int readInt(final int position) {
		return this.keys[position];
	}

	@Override
	public int mapInt(final int value) {
		return map(value);
	}

	@Override
	public int getIntPosition(final int value) {
		return getPosition(value);
	}

	@Override
	protected boolean equals(final Integer key, final int pos) {
		// The boxed key is unboxed, so keys compare by int value, not by identity.
		return this.keys[pos] == key;
	}

	@Override
	protected void storeKey(final int pos, final Integer key, final int hash) {
		this.keys[pos] = key;
	}
}
