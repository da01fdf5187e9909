/*
 * Wraps a writable record so that each field position is either stored directly or, when that
 * position has a dictionary, stored as the int dictionary position of the value; the reads
 * inherited from the parent resolve those positions back. The record is attached later through
 * setUnderlying and must be set before any read or write. The record format decides, per position,
 * when its default replaces a generic object write. The cursor from createArrayCursor is built
 * over this object rather than the record.
 */
package com.ixdaro.database.datastore.private_.arrays;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IWritableRecord;

import java.util.Arrays;

/**
 * Implementation of {@link ADictionaryProxyReadableArray} that intercepts reads and writes for a dictionarized field to return/apply the data in the dictionary.
 * This avoids having to apply the dictionary for every column in the query whenever we need to return a dictionarized field
 * in the result.
 *
 */
public class DictionaryProxyWritableArray
		extends ADictionaryProxyReadableArray<IWritableRecord, IWritableDictionary<Object>>
		implements IWritableArray {

	/**
	 * The record format.
	 */
	protected final IRecordFormat format;

	public DictionaryProxyWritableArray(IWritableDictionary<Object>[] dictionaries,
										IRecordFormat format) {
		super(dictionaries);
		this.format = format;
	}

	/**
	 * Every typed write follows the same rule: with no dictionary at this position the value is
	 * written as it is, otherwise only the mapped int position is written into the field.
	 */
	@Override
	public void writeLong(int position, long value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeLong(position, value);
		} else {
			this.underlying.writeInt(position, dic.mapLong(value));
		}
	}

	@Override
	public void writeInt(int position, int value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeInt(position, value);
		} else {
			this.underlying.writeInt(position, dic.mapInt(value));
		}
	}

	@Override
	public void writeFloat(int position, float value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeFloat(position, value);
		} else {
			this.underlying.writeInt(position, dic.mapFloat(value));
		}
	}

	@Override
	public void writeDouble(int position, double value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeDouble(position, value);
		} else {
			this.underlying.writeInt(position, dic.mapDouble(value));
		}
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];
		if (dic == null) {
			this.underlying.writeBoolean(position, value);
		} else {
			this.underlying.writeInt(position, dic.map(value));
		}
	}

	@Override
	public void write(int position, Object value) {
		final IWritableDictionary<Object> dic = this.dictionaries[position];

		// The default check runs before the dictionary branch. For a dictionarized field the
		// format's default is cast to int and stored without mapping, so it must already be a
		// dictionary position.
		if (this.format.useDefault(position, value)) {
			final Object defaultValue = this.format.getDefault(position);
			if (dic == null) {
				this.underlying.write(position, defaultValue);
			} else {
				this.underlying.writeInt(position, (int) defaultValue);
			}
		} else {
			if (dic == null) {
				this.underlying.write(position, value);
			} else {
				this.underlying.writeInt(position, dic.map(value));
			}
		}
	}


	/**
	 * A read-modify-write through the decoding read and the encoding write. For a dictionarized
	 * field whose stored position resolves to 10, addLong(p, 5) reads 10, maps 15 and stores the
	 * resulting position; a plain field simply gets the sum.
	 */
	@Override
	public void addLong(int position, long addedValue) {
		this.writeLong(position, addedValue + this.readLong(position));
	}

	@Override
	public void addInt(int position, int addedValue) {
		this.writeInt(position, addedValue + this.readInt(position));
	}

	@Override
	public void addFloat(int position, float addedValue) {
		this.writeFloat(position, addedValue + this.readFloat(position));
	}

	@Override
	public void addDouble(int position, double addedValue) {
		this.writeDouble(position, addedValue + this.readDouble(position));
	}

	@Override
	public IArrayCursor createArrayCursor() {
		return new ObjectArrayCursor(this);
	}

	/**
	 * Prints one decoded value per entry of the dictionaries array, so that array's length is
	 * taken as the number of fields.
	 */
	@Override
	public String toString() {
		Object[] values = new Object[this.dictionaries.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = this.read(i);
		}
		return Arrays.toString(values);
	}
}
