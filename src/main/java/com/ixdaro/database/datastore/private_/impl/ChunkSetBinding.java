package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.tech.chunks.internal.IChunkBinding;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

/**
 * A helper implementation of {@link IChunkBinding} that wraps around a batch of
 * other bindings between the same column set, and operate a call on each of
 * them each time a transfer is issued.
 *
 */
public class ChunkSetBinding implements IChunkBinding {

	final IChunkBinding[] bindings;

	/**
	 * Constructor to bind the given columns of this ChunkSet to the same
	 * columns of the given destination ChunkSet.
	 *
	 * @param src
	 * @param dest
	 * @param columns The columns to bind.
	 */
	public ChunkSetBinding(ChunkSet src, ChunkSet dest, int[] columns) {
		// There is one binding per listed column, and each links column c of src to column c of
		// dest. An empty array makes every transfer a no-op.
		final IChunkBinding[] bindings = new IChunkBinding[columns.length];
		for(int i=0; i<columns.length; i++) {
			final int c = columns[i];
			bindings[i] = Chunks.bind(src.getColumn(c), dest.getColumn(c));
		}
		this.bindings = bindings;
	}

	@Override
	public void transferContiguously(int[] sourceRows, int length) {
		final IChunkBinding[] bindings = this.bindings;
		// Each call is forwarded to every column binding, in the order the columns were given.
		for(int i=0; i<bindings.length; i++) {
			bindings[i].transferContiguously(sourceRows, length);
		}
	}

	@Override
	public void transfer(int[] rowsMapping, int length) {
		final IChunkBinding[] bindings = this.bindings;
		for(int i=0; i<bindings.length; i++) {
			bindings[i].transfer(rowsMapping, length);
		}
	}

	@Override
	public void copy(int srcPos, int destPos, int length) {
		final IChunkBinding[] bindings = this.bindings;
		for(int i=0; i<bindings.length; i++) {
			bindings[i].copy(srcPos, destPos, length);
		}

	}

}
