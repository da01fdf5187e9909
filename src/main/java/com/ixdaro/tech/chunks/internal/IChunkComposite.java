package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.column.IInternalCompositeColumnCursor;

/** A chunk whose rows are tuples, stored column by column. */
public interface IChunkComposite extends IChunk<IArrayReader>, ICanCollectVectors<IArrayReader> {

	@Override
	IArrayReader read(int row);

	/** Number of columns of the tuples. */
	int getColumnCount();

	/** Writes a tuple at a row. */
	void copy(int row, IPositionalReader value);

	/** Positions a column cursor on a row. */
	void moveCursor(IInternalCompositeColumnCursor cursor, int row);

	/** The tuple of a row as an array (for tests). */
	Object[] readRow(int row);

	/** Frees a row. */
	void freeRow(int row);
}
