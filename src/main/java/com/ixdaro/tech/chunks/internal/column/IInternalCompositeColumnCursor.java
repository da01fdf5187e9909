package com.ixdaro.tech.chunks.internal.column;

import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;

/** Cursor over the tuples of a composite column. */
public interface IInternalCompositeColumnCursor {

	/** Positions the cursor on a row of a chunk set. */
	void move(ChunkSet<?> chunkSet, int row);
}
