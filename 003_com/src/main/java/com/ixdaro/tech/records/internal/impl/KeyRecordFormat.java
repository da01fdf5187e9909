/*
 * Wraps a record format with a selection of key fields, so that records built from it carry the
 * key columns. Field metadata and default handling pass unchanged to the wrapped format. The
 * constructor checks that every selected field is dictionarized and builds a map from field index
 * to key position. Key records are built by newRecord or extractKey, which write each key field as
 * an int taken from a tuple or from a source record. Equality and hashing depend only on the key
 * field array and the wrapped format.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.api.IRecord;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.IKeyRecordFormat;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

public class KeyRecordFormat implements IKeyRecordFormat {

	/** {@link Serializable}. */
	private static final long serialVersionUID = 1386169523031132040L;

	/** Actual implementation */
	private final IRecordFormat recordFormat;
	/** Mask of key field indices */
	protected final int[] keyFields;
	/** Map field indices to key element indices, for key extraction */
	protected final int[] fieldMap;

	public KeyRecordFormat(IRecordFormat recordFormat, int[] keyFields) {
		if (keyFields == null || keyFields.length == 0) {
			throw new IllegalArgumentException("Empty key field selection: " + recordFormat.toString());
		}

		this.recordFormat = recordFormat;
		this.keyFields = keyFields;

		// Sized to the full field count and filled with -1 so that non-key fields map to -1. For 4
		// fields and keyFields {2, 0}, the result is {1, -1, 0, -1}. A repeated field index keeps
		// the position of its last occurrence.
		final int[] newFieldMap = new int[recordFormat.getFieldCount()];
		Arrays.fill(newFieldMap, -1);
		for (int i = 0; i < keyFields.length; i++) {
			final int fieldIndex = keyFields[i];
			final int type = recordFormat.getType(fieldIndex);
			// newRecord and extractKey always read and write key values as ints, so fields that
			// are not dictionarized are rejected here.
			if (!Types.isDictionarized(type)) {
				throw new IllegalArgumentException(
						"Key record format only supports dictionarized key fields: "
								+
								recordFormat.getFieldName(fieldIndex));
			}
			newFieldMap[fieldIndex] = i;
		}

		this.fieldMap = newFieldMap;
	}

	/* Delegated methods */

	@Override
	public int getFieldCount() {
		return recordFormat.getFieldCount();
	}

	@Override
	public String getFieldName(int fieldIndex) {
		return recordFormat.getFieldName(fieldIndex);
	}

	@Override
	public List<String> getFieldNames() {
		return recordFormat.getFieldNames();
	}

	@Override
	public int getFieldIndex(String fieldName) {
		return recordFormat.getFieldIndex(fieldName);
	}

	@Override
	public int getType(int fieldIndex) {
		return recordFormat.getType(fieldIndex);
	}

	@Override
	public Object getDefault(int fieldIndex) {
		return recordFormat.getDefault(fieldIndex);
	}

	@Override
	public boolean useDefault(int fieldIndex, Object value) {
		return recordFormat.useDefault(fieldIndex, value);
	}

	@Override
	public Class<?> getContentClass(int fieldIndex) {
		return recordFormat.getContentClass(fieldIndex);
	}

	@Override
	public void writeDefault(IWritableRecord iWritableRecord, int fieldIndex) {
		recordFormat.writeDefault(iWritableRecord, fieldIndex);
	}

	@Override
	public int writeDefault(
			IWritableRecordBlock<?> iWritableRecordList,
			int fieldIndex,
			int[] mask,
			int maskSize) {
		return recordFormat.writeDefault(iWritableRecordList, fieldIndex, mask, maskSize);
	}

	/* Generic record related methods */
	@Override
	public IWritableRecord newRecord() {
		return new KeyRecord(this);
	}

	@Override
	public IRecord newRecord(Object... tuple) {
		final KeyRecord key = new KeyRecord(this);

		for (int keyField : keyFields) {
			// The tuple is indexed by field index, not key position, so it needs at least as many
			// entries as the highest key field index plus one. Each key entry must be an Integer
			// or the cast throws.
			key.writeInt(keyField, (Integer) tuple[keyField]);
		}

		return key;
	}

	@Override
	public IRecord extractKey(IRecord recordData) {
		final KeyRecord key = new KeyRecord(this);

		for (int keyField : keyFields) {
			// Only key fields are copied from the source record, and each is read as an int.
			key.writeInt(keyField, recordData.readInt(keyField));
		}

		return key;
	}

	/* Object related methods */

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same two members that equals compares, which keeps the two methods
		// consistent.
		result = prime * result + Arrays.hashCode(this.keyFields);
		result =
				prime * result + ((this.recordFormat == null) ? 0 : this.recordFormat.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means a subclass instance never equals a KeyRecordFormat, even
		// with identical fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final KeyRecordFormat other = (KeyRecordFormat) obj;
		if (!Arrays.equals(this.keyFields, other.keyFields)) {
			return false;
		}
		if (this.recordFormat == null) {
			if (other.recordFormat != null) {
				return false;
			}
		} else if (!this.recordFormat.equals(other.recordFormat)) {
			return false;
		}
		return true;
	}

	/* Serializable methods */

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the wrapped format is written, and readExternal reads it back the same way.
		recordFormat.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		recordFormat.readExternal(in);
	}

}
