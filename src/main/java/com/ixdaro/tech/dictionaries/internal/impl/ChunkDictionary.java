package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.dictionaries.api.IDictionary;

/**
 * A chunk of dictionarized values: it stores the positions of the values in a dictionary in an int
 * chunk, and reads give the values.
 *
 * @param <K> the type of the values
 */
public class ChunkDictionary<K> extends AChunk<K> {

	/** The dictionary of the values. */
	protected final IDictionary<K> dictionary;

	/** The positions of the values in the dictionary. */
	protected final IChunk<?> positions;

	/**
	 * @param dictionary the dictionary of the values
	 * @param positions the chunk holding the positions
	 */
	public ChunkDictionary(final IDictionary<K> dictionary, final IChunk<?> positions) {
		this.dictionary = dictionary;
		this.positions = positions;
	}

	@Override
	public int capacity() {
		return this.positions.capacity();
	}

	@Override
	public K read(final int row) {
		return this.positions.isNull(row) ? null : this.dictionary.read(this.positions.readInt(row));
	}

	@Override
	public boolean isNull(final int row) {
		return this.positions.isNull(row);
	}

	/** Writes the position of a value in the dictionary. */
	@Override
	public void write(final int row, final Object position) {
		this.positions.write(row, position);
	}

	/** Writes the position of a value in the dictionary. */
	@Override
	public void writeInt(final int row, final int position) {
		this.positions.writeInt(row, position);
	}

	@Override
	public void reset() {
		this.positions.reset();
	}

	@Override
	public Runnable destroy() {
		return this.positions.destroy();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}
}
