package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.records.api.IRecordAcceptor;

/**
 * This implementation write to a {@link ChunkSet}. It is designed very
 * simple for now and is not concurrent.
 *
 */
public class ChunkRecordWriter implements IRecordAcceptor {

	/** The record set we are writing to. */
	protected ChunkSet chunks;

	/**
	 * The row we are writing into. In this implementation, we
	 * will always be just writing to one row.
	 */
	protected int rowIndex;

	/**
	 * Set to write the given row.
	 *
	 * @param row the row to write into
	 * @param chunks the chunk set to write to
	 */
	public void setWriteRow(int row, ChunkSet chunks) {
		// Every following write goes to this row of this chunk set. Writing before the first call
		// fails, because chunks is still null.
		this.rowIndex = row;
		this.chunks = chunks;
	}

	/**
	 * There is no per-record set-up, since the target row is fixed in advance by setWriteRow.
	 */
	@Override
	public void transferStarted(int recordLength) {
		// Nothing to be done
	}

	@Override
	public void transferComplete() {
		// Nothing to be done
	}

	@Override
	public void write(int fieldIndex, Object o) {
		chunks.write(rowIndex, fieldIndex, o);
	}

	@Override
	public void writeBoolean(int fieldIndex, boolean b) {
		chunks.writeBoolean(rowIndex, fieldIndex, b);
	}

	@Override
	public void writeInt(int fieldIndex, int i) {
		chunks.writeInt(rowIndex, fieldIndex, i);
	}

	@Override
	public void writeLong(int fieldIndex, long l) {
		chunks.writeLong(rowIndex, fieldIndex, l);
	}

	@Override
	public void writeDouble(int fieldIndex, double d) {
		chunks.writeDouble(rowIndex, fieldIndex, d);
	}

	@Override
	public void writeFloat(int fieldIndex, float f) {
		chunks.writeFloat(rowIndex, fieldIndex, f);
	}

	@Override
	public void addLong(int fieldIndex, long addedValue) {
		// The add methods go through the column object at fieldIndex and apply addedValue to the
		// value already held at rowIndex.
		chunks.getColumn(fieldIndex).addLong(rowIndex, addedValue);
	}

	@Override
	public void addInt(int fieldIndex, int addedValue) {
		chunks.getColumn(fieldIndex).addInt(rowIndex, addedValue);
	}

	@Override
	public void addDouble(int fieldIndex, double addedValue) {
		chunks.getColumn(fieldIndex).addDouble(rowIndex, addedValue);
	}

	@Override
	public void addFloat(int fieldIndex, float addedValue) {
		chunks.getColumn(fieldIndex).addFloat(rowIndex, addedValue);
	}
}
