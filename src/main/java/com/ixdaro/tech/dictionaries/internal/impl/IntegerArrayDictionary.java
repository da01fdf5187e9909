/*
 * Stores int arrays of any length on-heap, in two parallel arrays indexed by position: the keys
 * and their hashes. The inherited AbstractDictionary does the table work through storeKey, equals,
 * readHashCode and expandKeys. Keys are cloned when stored, so a caller may reuse its array after
 * mapping. read returns the stored array itself.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.private_.impl.AbstractDictionary;

import java.util.Arrays;

/**
 * An on-heap dictionary of int arrays of any length, compared by content.
 */
public class IntegerArrayDictionary extends AbstractDictionary<int[]> {

	private static final long serialVersionUID = 1L;

	/** The keys, by position. */
	protected int[][] keys;

	/** The hashes of the keys, by position. */
	protected int[] hashes;

	/**
	 * @param initialCapacity the number of keys expected
	 */
	public IntegerArrayDictionary(final int initialCapacity) {
		super(initialCapacity, false);
		this.keys = new int[Math.max(1, initialCapacity)][];
		this.hashes = new int[Math.max(1, initialCapacity)];
	}

	@Override
	public int keyCapacity() {
		return this.keys.length;
	}

	@Override
	protected void expandKeys(final int capacity) {
		// Both arrays get the same new length, at least double the old, so one position always
		// indexes both.
		final int length = Math.max(capacity, 2 * this.keys.length);
		this.keys = Arrays.copyOf(this.keys, length);
		this.hashes = Arrays.copyOf(this.hashes, length);
		this.order = computeOrder(length);
	}

	@Override
	public int readHashCode(final int position) {
		return this.hashes[position];
	}

	@Override
	public int[] read(final int position) {
		return this.keys[position];
	}

	@Override
	protected int hashCode(final int[] key) {
		return com.ixdaro.tech.dictionaries.internal.util.PointHashing.hashCode(key);
	}

	@Override
	protected boolean equals(final int[] key, final int pos) {
		// Arrays.equals compares length and content, so arrays of different lengths never match.
		return Arrays.equals(key, this.keys[pos]);
	}

	@Override
	protected void storeKey(final int pos, final int[] key, final int hash) {
		// The clone detaches the stored key from the caller's array; the hash is kept so
		// readHashCode need not recompute it.
		this.keys[pos] = key.clone();
		this.hashes[pos] = hash;
	}
}
