package com.ixdaro.database.datastore.private_.record.impl;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.internal.impl.ARecordReader;
import com.ixdaro.tech.records.internal.impl.Records;

/**
 * Writable record over a record that must stay untouched: it reads the original record until the
 * first write, which copies it; the writes then go to the copy.
 */
public class CopyOnWriteWritableArray extends ARecordReader implements IWritableRecord {

	/** The original record. */
	protected final IRecordReader original;

	/** The copy, created by the first write. */
	protected IWritableRecord copy;

	/**
	 * @param original the record to read until the first write
	 */
	public CopyOnWriteWritableArray(final IRecordReader original) {
		this.original = original;
	}

	/** @return whether a field has been written */
	public boolean hasWrittenSomething() {
		return this.copy != null;
	}

	/** @return the record to read */
	protected IRecordReader reader() {
		return this.copy == null ? this.original : this.copy;
	}

	/** @return the record to write, copying the original first if needed */
	protected IWritableRecord writer() {
		if (this.copy == null) {
			this.copy = Records.copy(this.original);
		}
		return this.copy;
	}

	@Override
	public IRecordFormat getFormat() {
		return this.original.getFormat();
	}

	@Override
	public int size() {
		return reader().size();
	}

	@Override
	public Object read(final int fieldIndex) {
		return reader().read(fieldIndex);
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		return reader().readBoolean(fieldIndex);
	}

	@Override
	public int readInt(final int fieldIndex) {
		return reader().readInt(fieldIndex);
	}

	@Override
	public long readLong(final int fieldIndex) {
		return reader().readLong(fieldIndex);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		return reader().readFloat(fieldIndex);
	}

	@Override
	public double readDouble(final int fieldIndex) {
		return reader().readDouble(fieldIndex);
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		return reader().isNull(fieldIndex);
	}

	@Override
	public void write(final int fieldIndex, final Object value) {
		writer().write(fieldIndex, value);
	}

	@Override
	public void writeBoolean(final int fieldIndex, final boolean value) {
		writer().writeBoolean(fieldIndex, value);
	}

	@Override
	public void writeInt(final int fieldIndex, final int value) {
		writer().writeInt(fieldIndex, value);
	}

	@Override
	public void writeLong(final int fieldIndex, final long value) {
		writer().writeLong(fieldIndex, value);
	}

	@Override
	public void writeFloat(final int fieldIndex, final float value) {
		writer().writeFloat(fieldIndex, value);
	}

	@Override
	public void writeDouble(final int fieldIndex, final double value) {
		writer().writeDouble(fieldIndex, value);
	}

	@Override
	public void addInt(final int fieldIndex, final int value) {
		writer().addInt(fieldIndex, value);
	}

	@Override
	public void addLong(final int fieldIndex, final long value) {
		writer().addLong(fieldIndex, value);
	}

	@Override
	public void addFloat(final int fieldIndex, final float value) {
		writer().addFloat(fieldIndex, value);
	}

	@Override
	public void addDouble(final int fieldIndex, final double value) {
		writer().addDouble(fieldIndex, value);
	}
}
