/*
 * Adapts a positional array reader to the record-reader contract: each field index is passed
 * straight through as a position in the wrapped reader, with no remapping. The record format is
 * kept only to answer getFormat and to bound the loop in transfer.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Objects;

/**
 * {@link IRecordReader} to directly read the values of an {@link IPositionalReader}.
 */
public class RecordReaderFromArrayReader extends ARecordReader {

	/**
	 * Field index i of the record is read from position i of this reader.
	 */
	private final IPositionalReader arrayReader;
	private final IRecordFormat recordFormat;

	/**
	 * Both references are stored as given, without null checks.
	 */
	public RecordReaderFromArrayReader(final IPositionalReader arrayReader, final IRecordFormat recordFormat) {
		this.arrayReader = arrayReader;
		this.recordFormat = recordFormat;
	}

	@Override
	public boolean isNull(final int position) {
		return arrayReader.isNull(position);
	}

	@Override
	public Object read(final int position) {
		return arrayReader.read(position);
	}

	@Override
	public boolean readBoolean(final int position) {
		return arrayReader.readBoolean(position);
	}

	@Override
	public int readInt(final int position) {
		return arrayReader.readInt(position);
	}

	@Override
	public long readLong(final int position) {
		return arrayReader.readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		return arrayReader.readDouble(position);
	}

	@Override
	public float readFloat(final int position) {
		return arrayReader.readFloat(position);
	}

	@Override
	public IRecordFormat getFormat() {
		return recordFormat;
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		// Hashes the boxed value; a null value hashes to 0.
		return Objects.hashCode(read(fieldIndex));
	}

	/**
	 * Hands every field of the format, 0 to getFieldCount() - 1, to the acceptor as a boxed value,
	 * calling only acceptor.write, with no transferStarted or transferComplete around the loop.
	 */
	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		for (int i = 0; i < recordFormat.getFieldCount(); i++) {
			acceptor.write(i, read(i));
		}

	}
}
