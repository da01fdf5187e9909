/*
 * Presents a plain record under a dictionarized format. For each field, the provider's dictionary
 * for that column, if there is one, turns the plain value into its code as it is read; fields
 * without a dictionary read straight through. The plain record is supplied through the setter and
 * is read without a null check, so it must be set before any read. Generic, int and hash reads
 * support dictionarized fields; boolean, long, float and double reads throw for them, and transfer
 * to an acceptor is unsupported.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Implementation of {@link IRecordReader} that dictionarizes the values of another {@link IRecordReader}.
 */
public class DictionarizedRecordReaderFromPlain extends ARecordReader {

	/** Dictionaries of the "plain" table meaning one dictionary per column. */
	private final IDictionaryProvider dictionaries;

	/** Format including dictionarised fields. */
	private final IRecordFormat dictionarizedFormat;

	/**
	 * Settable so that one instance can be pointed at a new plain record for each row.
	 */
	@lombok.Setter
	private IRecordReader plainRecord;

	/**
	 * @param dictionarizedFormat
	 *            Format including dictionarised fields
	 * @param dictionaries
	 *            Dictionaries of the "plain" table meaning one dictionary per column
	 */
	public DictionarizedRecordReaderFromPlain(final IRecordFormat dictionarizedFormat, final IDictionaryProvider dictionaries) {
		this.dictionaries = dictionaries;
		this.dictionarizedFormat = dictionarizedFormat;
	}

	@Override
	public void transfer(Object[] tuple) {
		// A null format gives zero fields, so the tuple is left untouched.
		final int fieldCount = this.dictionarizedFormat == null ? 0 : this.dictionarizedFormat.getFieldCount();
		for (int c = 0; c < fieldCount; ++c) {
			tuple[c] = read(c);
		}
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IRecordFormat getFormat() {
		return this.dictionarizedFormat;
	}

	@Override
	public Object read(int fieldIndex) {
		// A null from the provider means the column has no dictionary, and the plain value is
		// returned unchanged.
		final IWritableDictionary<Object> dic = getWritableDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.read(fieldIndex);
		} else {
			return dic.map(this.plainRecord.read(fieldIndex));
		}
	}

	@Override
	public boolean readBoolean(int fieldIndex) {
		// These reads check with getDictionary and skip the writable cast, so any dictionary on
		// the column, writable or not, makes them throw.
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readBoolean(fieldIndex);
		} else {
			throw new UnsupportedOperationException("Cannot read 'boolean' value from a dictionarized value");
		}
	}

	@Override
	public int readInt(int fieldIndex) {
		final IWritableDictionary<Object> dic = getWritableDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readInt(fieldIndex);
		} else {
			// The code comes from the plain object value, not from readInt, e.g. a field holding a
			// string yields that string's code.
			return dic.map(this.plainRecord.read(fieldIndex));
		}
	}

	@Override
	public long readLong(int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readLong(fieldIndex);
		} else {
			throw new UnsupportedOperationException("Cannot read 'long' value from a dictionarized value");
		}
	}

	@Override
	public float readFloat(int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readFloat(fieldIndex);
		} else {
			throw new UnsupportedOperationException("Cannot read 'float' value from a dictionarized value");
		}
	}

	@Override
	public double readDouble(int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readDouble(fieldIndex);
		} else {
			throw new UnsupportedOperationException("Cannot read 'double' value from a dictionarized value");
		}
	}

	@Override
	public boolean isNull(int fieldIndex) {
		// Goes through read, so for a dictionarized field the check applies to the mapped code
		// rather than to the plain value.
		return read(fieldIndex) == null;
	}

	@Override
	public int readHashCode(int fieldIndex) {
		final IWritableDictionary<Object> dic = getWritableDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readHashCode(fieldIndex);
		} else {
			// Hashes the code, so the result equals Integer.hashCode of what readInt returns for
			// the same field.
			return Integer.hashCode(dic.map(this.plainRecord.read(fieldIndex)));
		}
	}

	private IWritableDictionary<Object> getWritableDictionary(int fieldIndex) {
		// The cast requires every non-null dictionary from the provider to be writable; any other
		// dictionary fails here with a ClassCastException.
		@SuppressWarnings("unchecked")
		final IWritableDictionary<Object> writableDictionary = (IWritableDictionary<Object>) this.dictionaries.getDictionary(fieldIndex);
		return writableDictionary;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
