/*
 * Keeps one writable record, made by the format, in each slot of a list, and forwards every field
 * read or write to the record at that row. Capacity is the length of the list and only grows; size
 * is one past the highest row touched by a write. Every write path goes through record(), which
 * grows the list and raises the size first. Reads index the list directly and neither grow it nor
 * check the size. clear() drops the size to zero but keeps the records, so slots are reused with
 * their old values until they are overwritten.
 */
package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A growable block holding one record object of its format per row.
 */
public class RecordBlock extends ARecordBlock<IRecordReader> implements IWritableRecordBlock<IRecordReader> {

	/** The format of the records. */
	protected final IRecordFormat format;

	/** The records, one per row. */
	protected final List<IWritableRecord> records = new ArrayList<>();

	/** One past the highest row written. */
	protected int size;

	/**
	 * @param format the format of the records
	 */
	public RecordBlock(final IRecordFormat format) {
		// The format must be able to make new records, because ensureCapacity fills every new slot
		// with format.newRecord().
		this.format = format;
	}

	/** @return the record at the row */
	public IRecordReader getRecord(final int recordIndex) {
		// Reads the list directly, so any row below the capacity is returned, even one at or past
		// size().
		return this.records.get(recordIndex);
	}

	/**
	 * Puts the record at the row.
	 *
	 * @return the record that was there
	 */
	public IWritableRecord swap(final int recordIndex, final IWritableRecord newRecord) {
		// Replaces the slot without changing the size or the capacity; the index must already be
		// below the capacity, or List.set throws.
		return this.records.set(recordIndex, newRecord);
	}

	/**
	 * Returns the record of a row for writing: it first grows the list so the row exists, then
	 * raises the size. With size 2 and a write to row 5, the list reaches at least 6 records and
	 * size becomes 6, so rows 2 to 4 are counted too and hold whatever they held before.
	 */
	protected IWritableRecord record(final int recordIndex) {
		ensureCapacity(recordIndex + 1);
		if (recordIndex >= this.size) {
			this.size = recordIndex + 1;
		}
		return this.records.get(recordIndex);
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		// Copies the first size references into a new list, so the iterator does not see later
		// growth of the list. The records themselves are shared, and writes to them show through.
		final List<IRecordReader> view = new ArrayList<>(this.records.subList(0, this.size));
		return view.iterator();
	}

	@Override
	public boolean isNull(final int recordIndex, final int fieldIndex) {
		// Reads skip record(), so a row at or beyond the capacity throws IndexOutOfBoundsException
		// instead of growing the block.
		return this.records.get(recordIndex).isNull(fieldIndex);
	}

	@Override
	public Object read(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).read(fieldIndex);
	}

	@Override
	public boolean readBoolean(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readBoolean(fieldIndex);
	}

	@Override
	public int readInt(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readInt(fieldIndex);
	}

	@Override
	public long readLong(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readLong(fieldIndex);
	}

	@Override
	public float readFloat(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readFloat(fieldIndex);
	}

	@Override
	public double readDouble(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readDouble(fieldIndex);
	}

	@Override
	public void writeStarted(final int recordIndex) {
		// Only grows the block and counts the row; the writes that follow go straight to that
		// record.
		record(recordIndex);
	}

	@Override
	public void writeComplete(final int recordIndex) {
		// nothing to do: writes go straight to the record
	}

	@Override
	public void write(final int recordIndex, final int fieldIndex, final Object value) {
		record(recordIndex).write(fieldIndex, value);
	}

	@Override
	public void writeBoolean(final int recordIndex, final int fieldIndex, final boolean value) {
		record(recordIndex).writeBoolean(fieldIndex, value);
	}

	@Override
	public void writeInt(final int recordIndex, final int fieldIndex, final int value) {
		record(recordIndex).writeInt(fieldIndex, value);
	}

	@Override
	public void writeLong(final int recordIndex, final int fieldIndex, final long value) {
		record(recordIndex).writeLong(fieldIndex, value);
	}

	@Override
	public void writeFloat(final int recordIndex, final int fieldIndex, final float value) {
		record(recordIndex).writeFloat(fieldIndex, value);
	}

	@Override
	public void writeDouble(final int recordIndex, final int fieldIndex, final double value) {
		record(recordIndex).writeDouble(fieldIndex, value);
	}

	@Override
	public void ensureCapacity(final int capacity) {
		// Adds one fresh record from the format for each missing slot. A capacity at or below the
		// current one does nothing, and the list never shrinks.
		while (this.records.size() < capacity) {
			this.records.add(this.format.newRecord());
		}
	}

	@Override
	public int getCapacity() {
		return this.records.size();
	}

	@Override
	public void clear() {
		// Only the size is reset: the records stay in the list with their field values, and later
		// writes reuse them.
		this.size = 0;
	}

	@Override
	public void copy(
			final IRecordReader sourceRecord,
			final int[] sourceFields,
			final int recordIndex,
			final int[] toFields) {
		// Goes through record() so the target row exists and is counted, even when the field
		// arrays are empty.
		final IWritableRecord target = record(recordIndex);
		// Pairs sourceFields[i] with toFields[i]; toFields must be at least as long as
		// sourceFields.
		for (int i = 0; i < sourceFields.length; i++) {
			com.ixdaro.tech.records.internal.impl.Records.copy(sourceRecord, target, sourceFields[i], toFields[i]);
		}
	}
}
