/*
 * Presents a ChunkComposite as a sparse chunk: each row index is translated through the inherited
 * mapping before reading, copying or moving a cursor on the underlying composite. The column count
 * comes straight from the underlying composite.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.IChunkComposite;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.column.IInternalCompositeColumnCursor;

public class ChunkCompositeSparse extends SparseChunk<IArrayReader, ChunkComposite> implements IChunkComposite {

	public ChunkCompositeSparse(ChunkComposite underlying, IRowMapping mapping) {
		super(underlying, mapping);
	}

	@Override
	public IArrayReader read(int row) {
		final int underlyingRow = this.mapping.get(row);
		return this.underlying.read(underlyingRow);
	}

	@Override
	public Object[] readRow(int row) {
		final int underlyingRow = this.mapping.get(row);
		return this.underlying.readRow(underlyingRow);
	}

	@Override
	public void copy(int toRow, IPositionalReader value) {
		final int underlyingToRow = this.mapping.get(toRow);
		this.underlying.copy(underlyingToRow, value);
	}

	@Override
	public void moveCursor(IInternalCompositeColumnCursor cursor, int row) {
		final int underlyingRow = this.mapping.get(row);
		// Moves the cursor on the underlying ChunkSet at the translated row instead of going
		// through the composite's own moveCursor.
		cursor.move(this.underlying.chunkSet, underlyingRow);
	}

	@Override
	public ChunkComposite getUnderlying() {
		return this.underlying;
	}

	@Override
	public int getColumnCount() {
		return this.underlying.getColumnCount();
	}
}
