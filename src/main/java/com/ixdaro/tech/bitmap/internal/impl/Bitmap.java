package com.ixdaro.tech.bitmap.internal.impl;

import java.util.Arrays;

/** Bitmap over one growable array of 64-bit words. */
public class Bitmap extends ABitmap {

	protected long[] words;

	/** A bitmap with room for {@code capacity} bits (it grows when needed). */
	public Bitmap(final int capacity) {
		this.words = new long[Math.max(1, (capacity + 63) >>> 6)];
	}

	/** The capacity, in bits, of a bitmap holding {@code nbBits} bits: a multiple of 64. */
	public static int computeTargetCapacity(final int nbBits) {
		return Math.max(64, (nbBits + 63) & ~63);
	}

	@Override
	public boolean get(final int bit) {
		final int w = bit >>> 6;
		return w < this.words.length && (this.words[w] & (1L << bit)) != 0;
	}

	@Override
	public void set(final int bit) {
		final int w = bit >>> 6;
		if (w >= this.words.length) {
			this.words = Arrays.copyOf(this.words, Math.max(w + 1, this.words.length << 1));
		}
		this.words[w] |= 1L << bit;
	}

	@Override
	public void clear(final int bit) {
		final int w = bit >>> 6;
		if (w < this.words.length) {
			this.words[w] &= ~(1L << bit);
		}
	}

	@Override
	public void clear() {
		Arrays.fill(this.words, 0L);
	}

	@Override
	public int cardinality() {
		int n = 0;
		for (final long word : this.words) {
			n += Long.bitCount(word);
		}
		return n;
	}

	@Override
	public int nextSetBit(final int from) {
		int w = from >>> 6;
		if (w >= this.words.length) {
			return -1;
		}
		long word = this.words[w] & (-1L << from);
		while (true) {
			if (word != 0) {
				return (w << 6) + Long.numberOfTrailingZeros(word);
			}
			if (++w == this.words.length) {
				return -1;
			}
			word = this.words[w];
		}
	}

	@Override
	protected ABitmap newEmpty(final int capacity) {
		return new Bitmap(capacity);
	}
}
