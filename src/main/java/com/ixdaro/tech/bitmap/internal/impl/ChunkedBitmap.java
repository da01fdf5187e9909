package com.ixdaro.tech.bitmap.internal.impl;

import java.util.Arrays;

/**
 * Bitmap stored in chunks of {@link #CHUNK_BITS} bits, allocated when a bit of the chunk is first
 * set: large sparse row sets take little memory.
 */
public class ChunkedBitmap extends ABitmap {

	/** log2 of the number of bits of a chunk. */
	public static final int CHUNK_ORDER = 16;

	/** Number of bits of a chunk. */
	public static final int CHUNK_BITS = 1 << CHUNK_ORDER;

	private static final int WORDS_PER_CHUNK = CHUNK_BITS >>> 6;

	protected long[][] chunks;

	/** A bitmap with room for {@code capacity} bits (it grows when needed). */
	public ChunkedBitmap(final int capacity) {
		this.chunks = new long[Math.max(1, (capacity + CHUNK_BITS - 1) >>> CHUNK_ORDER)][];
	}

	@Override
	public boolean get(final int bit) {
		final int c = bit >>> CHUNK_ORDER;
		if (c >= this.chunks.length || this.chunks[c] == null) {
			return false;
		}
		return (this.chunks[c][(bit & (CHUNK_BITS - 1)) >>> 6] & (1L << bit)) != 0;
	}

	@Override
	public void set(final int bit) {
		final int c = bit >>> CHUNK_ORDER;
		if (c >= this.chunks.length) {
			this.chunks = Arrays.copyOf(this.chunks, Math.max(c + 1, this.chunks.length << 1));
		}
		if (this.chunks[c] == null) {
			this.chunks[c] = new long[WORDS_PER_CHUNK];
		}
		this.chunks[c][(bit & (CHUNK_BITS - 1)) >>> 6] |= 1L << bit;
	}

	@Override
	public void clear(final int bit) {
		final int c = bit >>> CHUNK_ORDER;
		if (c < this.chunks.length && this.chunks[c] != null) {
			this.chunks[c][(bit & (CHUNK_BITS - 1)) >>> 6] &= ~(1L << bit);
		}
	}

	@Override
	public void clear() {
		Arrays.fill(this.chunks, null);
	}

	@Override
	public int cardinality() {
		int n = 0;
		for (final long[] chunk : this.chunks) {
			if (chunk != null) {
				for (final long word : chunk) {
					n += Long.bitCount(word);
				}
			}
		}
		return n;
	}

	@Override
	public int nextSetBit(final int from) {
		for (int c = from >>> CHUNK_ORDER; c < this.chunks.length; c++) {
			final long[] chunk = this.chunks[c];
			if (chunk == null) {
				continue;
			}
			final int start = c == (from >>> CHUNK_ORDER) ? from & (CHUNK_BITS - 1) : 0;
			int w = start >>> 6;
			long word = chunk[w] & (-1L << start);
			while (true) {
				if (word != 0) {
					return (c << CHUNK_ORDER) + (w << 6) + Long.numberOfTrailingZeros(word);
				}
				if (++w == WORDS_PER_CHUNK) {
					break;
				}
				word = chunk[w];
			}
		}
		return -1;
	}

	@Override
	protected ABitmap newEmpty(final int capacity) {
		return new ChunkedBitmap(capacity);
	}
}
