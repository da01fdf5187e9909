/*
 * Reads and writes one row of a single chunk at a time: moveToPosition sets the row, and each
 * accessor then forwards that row to the chunk. The position starts at -1, so a position has to be
 * set before the first read or write. The cursor keeps no copy of values, so any change to the
 * chunk shows through it at once.
 */
package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/** Cursor over the rows of a chunk. */
public class ChunkCursor implements IArrayCursor {

	protected final IChunk<?> chunk;

	/**
	 * -1 marks a cursor not yet placed on a row.
	 */
	protected int position = -1;

	public ChunkCursor(final IChunk<?> chunk) {
		this.chunk = chunk;
	}

	@Override
	public int getPosition() {
		return this.position;
	}

	@Override
	public void moveToPosition(final int position) {
		this.position = position;
	}

	@Override
	public boolean isNull() {
		return this.chunk.isNull(this.position);
	}

	@Override
	public Object read() {
		return this.chunk.read(this.position);
	}

	@Override
	public boolean readBoolean() {
		return this.chunk.readBoolean(this.position);
	}

	@Override
	public int readInt() {
		return this.chunk.readInt(this.position);
	}

	@Override
	public long readLong() {
		return this.chunk.readLong(this.position);
	}

	@Override
	public float readFloat() {
		return this.chunk.readFloat(this.position);
	}

	@Override
	public double readDouble() {
		return this.chunk.readDouble(this.position);
	}

	@Override
	public void write(final Object value) {
		this.chunk.write(this.position, value);
	}

	@Override
	public void writeBoolean(final boolean value) {
		this.chunk.writeBoolean(this.position, value);
	}

	@Override
	public void writeInt(final int value) {
		this.chunk.writeInt(this.position, value);
	}

	@Override
	public void writeLong(final long value) {
		this.chunk.writeLong(this.position, value);
	}

	@Override
	public void writeFloat(final float value) {
		this.chunk.writeFloat(this.position, value);
	}

	@Override
	public void writeDouble(final double value) {
		this.chunk.writeDouble(this.position, value);
	}

	@Override
	public void copyInto(final ICellWriter destination) {
		// Copying is left to the chunk, which receives the current row and writes its value into
		// the destination.
		this.chunk.copyInto(this.position, destination);
	}
}
