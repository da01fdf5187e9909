/*
 * Cursor over any object that can both read and write by position: one reference serves the reads,
 * and the same object typed as a writer serves the writes. A position is set with moveToPosition,
 * starting at -1, and every accessor passes it along unchanged, so callers must place the cursor
 * before use.
 */
package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/** Cursor over a readable and writable array, through its positional reads and writes. */
public class ObjectArrayCursor implements IArrayCursor {

	protected final IPositionalReader array;

	/**
	 * The same object as array, kept under its writer type so writes need no cast.
	 */
	protected final IArrayWriter writer;

	protected int position = -1;

	/**
	 * The intersection bound makes the compiler reject an argument that is not both a positional
	 * reader and an array writer.
	 */
	public <A extends IPositionalReader & IArrayWriter> ObjectArrayCursor(final A array) {
		this.array = array;
		this.writer = array;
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
		return this.array.isNull(this.position);
	}

	@Override
	public Object read() {
		return this.array.read(this.position);
	}

	@Override
	public boolean readBoolean() {
		return this.array.readBoolean(this.position);
	}

	@Override
	public int readInt() {
		return this.array.readInt(this.position);
	}

	@Override
	public long readLong() {
		return this.array.readLong(this.position);
	}

	@Override
	public float readFloat() {
		return this.array.readFloat(this.position);
	}

	@Override
	public double readDouble() {
		return this.array.readDouble(this.position);
	}

	@Override
	public void write(final Object value) {
		this.writer.write(this.position, value);
	}

	@Override
	public void writeBoolean(final boolean value) {
		this.writer.writeBoolean(this.position, value);
	}

	@Override
	public void writeInt(final int value) {
		this.writer.writeInt(this.position, value);
	}

	@Override
	public void writeLong(final long value) {
		this.writer.writeLong(this.position, value);
	}

	@Override
	public void writeFloat(final float value) {
		this.writer.writeFloat(this.position, value);
	}

	@Override
	public void writeDouble(final double value) {
		this.writer.writeDouble(this.position, value);
	}

	@Override
	public void copyInto(final ICellWriter destination) {
		// Reads the boxed value and hands it to the destination, so typed values are copied as
		// objects rather than through a typed write.
		destination.write(read());
	}
}
