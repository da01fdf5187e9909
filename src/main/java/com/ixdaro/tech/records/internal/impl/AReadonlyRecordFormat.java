/*
 * A shared base for record formats that only describe their fields. Every operation that would
 * create a record, write a default value or externalize the format throws
 * UnsupportedOperationException naming the concrete class. The only behavior it keeps is the
 * useDefault rule; subclasses supply the field names, types and indices.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecord;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the record formats that only describe fields: they make no record and write nothing.
 */
public abstract class AReadonlyRecordFormat implements IRecordFormat {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean useDefault(final int fieldIndex, final Object value) {
		// Only a null value calls for the field default; zero, false or an empty value is kept as
		// given.
		return value == null;
	}

	@Override
	public void writeDefault(final IWritableRecord writableRecord, final int fieldIndex) {
		throw new UnsupportedOperationException("Read-only format: " + getClass().getSimpleName());
	}

	@Override
	public int writeDefault(
			final IWritableRecordBlock<?> records,
			final int fieldIndex,
			final int[] fromRows,
			final int numRows) {
		throw new UnsupportedOperationException("Read-only format: " + getClass().getSimpleName());
	}

	@Override
	public IWritableRecord newRecord() {
		throw new UnsupportedOperationException("Read-only format: " + getClass().getSimpleName());
	}

	@Override
	public IRecord newRecord(final Object... tuple) {
		throw new UnsupportedOperationException("Read-only format: " + getClass().getSimpleName());
	}

	@Override
	public void writeExternal(final ObjectOutput out) {
		// Externalization is refused too, so such a format can be neither written with
		// writeExternal nor restored with readExternal.
		throw new UnsupportedOperationException("Read-only format: " + getClass().getSimpleName());
	}

	@Override
	public void readExternal(final ObjectInput in) {
		throw new UnsupportedOperationException("Read-only format: " + getClass().getSimpleName());
	}
}
