/*
 * Keeps each row's value in a plain Object array, so any value, null included, is stored as given.
 * Null rows answer isNull through the inherited check based on read.
 */
package com.ixdaro.tech.chunks.internal.impl;

import java.util.Arrays;

/** Heap chunk of objects. */
public class ChunkObject<K> extends AChunk<K> {

	protected final Object[] values;

	public ChunkObject(final int chunkSize) {
		this.values = new Object[chunkSize];
	}

	@Override
	public int capacity() {
		return this.values.length;
	}

	@Override
	@SuppressWarnings("unchecked")
	public K read(final int row) {
		return (K) this.values[row];
	}

	@Override
	public void write(final int row, final Object value) {
		this.values[row] = value;
	}

	@Override
	public void reset() {
		Arrays.fill(this.values, null);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The estimate grows by 8 per slot: 256 rows give 16 + 2048 = 2064 bytes.
		return 16L + 8L * this.values.length;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}
}
