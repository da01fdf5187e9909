/*
 * Decodes one dictionarized record field by field. Each read asks the provider for the field's
 * dictionary; when there is one, it reads the stored int position from the delegate and returns
 * the dictionary's value for it. Fields without a dictionary are read straight from the delegate.
 * The delegate is set and replaced through setDictionarizedRecord, so one instance can be reused
 * across many rows, and it must be set before any read.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;

/**
 * A read only view of given {@link #getDictionarizedRecord() dictionarized record} for which each
 * dictionarized field is undictionarized on read operations.
 */
public class PlainRecordReaderFromDictionarized extends ARecordReader {
	/**
	 * Target format
	 */
	protected final IRecordFormat plainFormat;
	/**
	 * Relevant dictionaries
	 */
	protected final IDictionaryProvider dictionaries;
	/**
	 * Target reader delegate
	 */
	protected IRecordReader dictionarizedRecord;
	
	
	public PlainRecordReaderFromDictionarized(final IRecordFormat plainFormat,
			IDictionaryProvider dictionaries) {
		// The delegate stays null here, so reads before setDictionarizedRecord throw
		// NullPointerException.
		this.dictionaries = dictionaries;
		this.plainFormat = plainFormat;
	}

	/**
	 * @return The record to be undictionarized.
	 */
	public IRecordReader getDictionarizedRecord() {
		return this.dictionarizedRecord;
	}

	public void setDictionarizedRecord(IRecordReader dictionarizedRecord) {
		// Only swaps the reference; values are decoded on each read and nothing is cached.
		this.dictionarizedRecord = dictionarizedRecord;
	}

	@Override
	public void transfer(Object[] tuple) {
		// A null format yields zero fields, leaving the tuple unchanged; otherwise the tuple must
		// hold at least getFieldCount() slots.
		final int fieldCount = (this.plainFormat == null) ? 0 : this.plainFormat.getFieldCount();

		for (int c = 0; c < fieldCount; c++) {
			tuple[c] = read(c);
		}

	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IRecordFormat getFormat() {
		return this.plainFormat;
	}

	@Override
	public Object read(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.read(fieldIndex);
		}
		return dic.read(this.dictionarizedRecord.readInt(fieldIndex));
	}

	@Override
	public boolean readBoolean(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readBoolean(fieldIndex);
		}
		int position = this.dictionarizedRecord.readInt(fieldIndex);
		// The cast unboxes, so a dictionary behind a boolean field must hold Boolean values.
		return (boolean) dic.read(position);
	}

	@Override
	public int readInt(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readInt(fieldIndex);
		}
		int position = this.dictionarizedRecord.readInt(fieldIndex);

		return (int) dic.read(position);
	}

	@Override
	public long readLong(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readLong(fieldIndex);
		}
		int position = this.dictionarizedRecord.readInt(fieldIndex);
		return (long) dic.read(position);
	}

	@Override
	public float readFloat(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readFloat(fieldIndex);
		}
		int position = this.dictionarizedRecord.readInt(fieldIndex);
		return (float) dic.read(position);
	}

	@Override
	public double readDouble(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readDouble(fieldIndex);
		}
		int position = this.dictionarizedRecord.readInt(fieldIndex);
		return (double) dic.read(position);
	}

	@Override
	public boolean isNull(int fieldIndex) {
		if (this.dictionarizedRecord.isNull(fieldIndex)) {
			return true;
		}
		// A stored position that is not null can still decode to a null dictionary entry, so the
		// value is read and checked too.
		return read(fieldIndex) == null;
	}

	@Override
	public int readHashCode(int fieldIndex) {
		IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readHashCode(fieldIndex);
		}
		int position = this.dictionarizedRecord.readInt(fieldIndex);

		final Object o = dic.read(position);
		// Hashes the decoded value with Objects.hashCode, so a null entry hashes to 0 and the
		// position itself plays no part.
		return Objects.hashCode(o);
	}

}
