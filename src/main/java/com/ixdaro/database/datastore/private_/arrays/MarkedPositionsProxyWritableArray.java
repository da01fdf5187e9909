package com.ixdaro.database.datastore.private_.arrays;

import com.ixdaro.database.datastore.private_.IRecordSet;
import com.ixdaro.database.datastore.private_.record.impl.SingleRowWritableRecordBlock;
import com.ixdaro.tech.bitmap.internal.impl.Bitmap;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;
import com.ixdaro.tech.records.api.IRecord;

/**
 * Implementation of {@link IWritableArray} that proxies terminal reads and writes to be able to keep track of changes on marked positions.
 *
 */
public class MarkedPositionsProxyWritableArray implements IWritableArray {

	/**
	 * The underlying writable array.
	 */
	protected IWritableArray underlying;

	/**
	 * Whether or not we must copy the old value into the {@link #previousValuesHolderRecordBlock}.
	 */
	protected boolean copyOldValue;

	/**
	 * The row being updated in the block. Will be used for copy.
	 */
	protected int row;

	/**
	 * The underlying {@link IRecordSet}.
	 */
	protected final IRecordSet records;

	/**
	 * Row to store the old field values in case of copy.
	 */
	final SingleRowWritableRecordBlock previousValuesHolderRecordBlock;

	/**
	 * The old/new index of the fields that were modified if there was a need to copy them.
	 */
	protected final int[] indexesToCopy;

	/**
	 * Bitmap for the marked fields indices needed to test if the field was modified and raise {@link #wentThroughMarkedPositions}
	 */
	protected final Bitmap markedPositions;

	/**
	 * The result of the whether a marked field was modified.
	 * Will be set from <code>false</code> to <code>true</code> if the field was modified and will be re-set before the next update.
	 *
	 */
	protected boolean wentThroughMarkedPositions;

	/**
	 * Constructor.
	 *
	 * @param records             The records.
	 * @param markedPositionArray The positions of the fields to be tested for update during the update process.
	 */
	public MarkedPositionsProxyWritableArray(IRecordSet records, int[] markedPositionArray) {
		// The holder block shares the record format, so the marked indices are valid in both. They
		// serve as source and target columns in the transfer.
		this.records = records;
		this.previousValuesHolderRecordBlock = new SingleRowWritableRecordBlock(this.records.getRecordFormat());
		// The bitmap is sized from the field count, so every marked position must be below it.
		this.markedPositions = new Bitmap(Bitmap.computeTargetCapacity(records.getRecordFormat().getFieldCount()));
		for (int fieldToMark : markedPositionArray) {
			this.markedPositions.set(fieldToMark);
		}
		// Copying is on from the start, but row stays 0 until setUnderlyingCopy sets it.
		this.copyOldValue = true;
		this.indexesToCopy = markedPositionArray;
	}

	/**
	 * Only the first write to any marked position in an update takes the snapshot. Later writes
	 * are skipped, so the holder keeps the values from before the first change.
	 */
	public void checkForUpdates(int position) {
		if (!this.wentThroughMarkedPositions && this.markedPositions.get(position)) {
			this.wentThroughMarkedPositions = true;
			if (this.copyOldValue) {
				// All marked fields are copied in one transfer of a single row, taken from records
				// at row rather than from underlying.
				this.records.transfer(new int[] { this.row }, this.indexesToCopy, this.previousValuesHolderRecordBlock, this.indexesToCopy, 1);
			}
		}
	}

	@Override
	public void writeLong(int position, long value) {
		// The check must come before the write. Otherwise the snapshot would capture the new
		// value.
		this.checkForUpdates(position);
		this.underlying.writeLong(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		this.checkForUpdates(position);
		this.underlying.writeInt(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		this.checkForUpdates(position);
		this.underlying.writeFloat(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		this.checkForUpdates(position);
		this.underlying.writeDouble(position, value);
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		this.checkForUpdates(position);
		this.underlying.writeBoolean(position, value);
	}

	@Override
	public void write(int position, Object value) {
		this.checkForUpdates(position);
		this.underlying.write(position, value);
	}

	/**
	 * An add counts as a modification even when addedValue is 0. The same holds for writing an
	 * unchanged value.
	 */
	@Override
	public void addLong(int position, long addedValue) {
		this.checkForUpdates(position);
		this.underlying.addLong(position, addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		this.checkForUpdates(position);
		this.underlying.addInt(position, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		this.checkForUpdates(position);
		this.underlying.addFloat(position, addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		this.checkForUpdates(position);
		this.underlying.addDouble(position, addedValue);
	}

	/**
	 * Reads never mark a modification.
	 */
	@Override
	public long readLong(int position) {
		return this.underlying.readLong(position);
	}

	@Override
	public int readInt(int position) {
		return this.underlying.readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return this.underlying.readFloat(position);
	}

	@Override
	public double readDouble(int position) {
		return this.underlying.readDouble(position);
	}

	@Override
	public boolean readBoolean(int position) {
		return this.underlying.readBoolean(position);
	}

	@Override
	public Object read(int position) {
		return this.underlying.read(position);
	}

	@Override
	public boolean isNull(int position) {
		return this.underlying.isNull(position);
	}

	/**
	 * This is true once any marked position was written since the last setUnderlyingCopy or
	 * setUnderlyingNonCopy.
	 */
	public boolean hasModifiedMarkedPositions() {
		return this.wentThroughMarkedPositions;
	}

	/**
	 * One of the two setters must be called before each update to reset the flag. In copy mode the
	 * snapshot is taken from records at this row.
	 */
	public void setUnderlyingCopy(IWritableArray underlying, int row) {
		this.underlying = underlying;
		this.wentThroughMarkedPositions = false;
		this.row = row;
		this.copyOldValue = true;
	}

	/**
	 * The holder is not cleared here. getOldMarkedValuesRecord keeps returning whatever an earlier
	 * copying update stored.
	 */
	public void setUnderlyingNonCopy(IWritableArray underlying) {
		this.underlying = underlying;
		this.wentThroughMarkedPositions = false;
		this.copyOldValue = false;
	}

	@Override
	public IArrayCursor createArrayCursor() {
		return new ObjectArrayCursor(this);
	}

	/**
	 * The one holder block is reused, and the next copying update overwrites it.
	 */
	public IRecord getOldMarkedValuesRecord() {
		return this.previousValuesHolderRecordBlock.getRecord();
	}
}
