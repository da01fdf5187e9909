package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * An acceptor that writes each transferred record in the next row of a block, from a start row.
 * Nested transfers of one record (a caller around a reader's own transfer) write one row.
 */
public class WritableRecordBlockAcceptor implements IRecordAcceptor {

	/** The block written. */
	protected final IWritableRecordBlock<?> block;

	/** The row written by the current transfer. */
	protected int row;

	/** How many transfers are open on the current row. */
	protected int depth;

	/**
	 * @param block the block to write
	 * @param startRow the row of the first record
	 */
	public WritableRecordBlockAcceptor(final IWritableRecordBlock<?> block, final int startRow) {
		this.block = block;
		this.row = startRow;
	}

	@Override
	public void transferStarted(final int fieldCount) {
		if (this.depth++ == 0) {
			this.block.ensureCapacity(this.row + 1);
			this.block.writeStarted(this.row);
		}
	}

	@Override
	public void transferComplete() {
		if (--this.depth == 0) {
			this.block.writeComplete(this.row);
			this.row++;
		}
	}

	@Override
	public void write(final int fieldIndex, final Object value) {
		this.block.write(this.row, fieldIndex, value);
	}

	@Override
	public void writeBoolean(final int fieldIndex, final boolean value) {
		this.block.writeBoolean(this.row, fieldIndex, value);
	}

	@Override
	public void writeInt(final int fieldIndex, final int value) {
		this.block.writeInt(this.row, fieldIndex, value);
	}

	@Override
	public void writeLong(final int fieldIndex, final long value) {
		this.block.writeLong(this.row, fieldIndex, value);
	}

	@Override
	public void writeFloat(final int fieldIndex, final float value) {
		this.block.writeFloat(this.row, fieldIndex, value);
	}

	@Override
	public void writeDouble(final int fieldIndex, final double value) {
		this.block.writeDouble(this.row, fieldIndex, value);
	}

	@Override
	public void addInt(final int fieldIndex, final int value) {
		this.block.writeInt(this.row, fieldIndex, this.block.readInt(this.row, fieldIndex) + value);
	}

	@Override
	public void addLong(final int fieldIndex, final long value) {
		this.block.writeLong(this.row, fieldIndex, this.block.readLong(this.row, fieldIndex) + value);
	}

	@Override
	public void addFloat(final int fieldIndex, final float value) {
		this.block.writeFloat(this.row, fieldIndex, this.block.readFloat(this.row, fieldIndex) + value);
	}

	@Override
	public void addDouble(final int fieldIndex, final double value) {
		this.block.writeDouble(this.row, fieldIndex, this.block.readDouble(this.row, fieldIndex) + value);
	}
}
