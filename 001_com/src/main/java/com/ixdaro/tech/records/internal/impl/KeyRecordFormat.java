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

/**
 * A record format that is restricted to a subset of fields from another record format. The
 * constructor also assesses:
 * <ol>
 * <li>
 * <p>
 * The key fields.</p></li>
 * </ol>
 * <p>
 * This format cannot be created through its serialization constructor.
 * </p>
 *
 * @see KeyRecord
 */
public class KeyRecordFormat implements IKeyRecordFormat {

	private static final long serialVersionUID = 1386169523031132040L;

	/**
	 * The underlying record format.
	 */
	private final IRecordFormat recordFormat;
	/**
	 * The fields used in the keys.
	 */
	protected final int[] keyFields;
	/**
	 * A mapping from the fields of the underlying record, to the key.
	 */
	protected final int[] fieldMap;

	/**
	 * Serialization constructor, always throws.
	 *
	 * @deprecated this class has no purpose of serializing itself. It should not be used this way.
	 */
	@Deprecated(forRemoval = true)
	public KeyRecordFormat() {
		// Always throws, so any path that builds this format through a no-arg constructor fails.
		throw new IllegalStateException("Cannot use the serialization constructor");
	}

	/**
	 * Creates a {@link KeyRecordFormat} based on the given record format and its {@code keyFields}
	 * subset. An exception is thrown on a non-dictionarized field wrongly included in the
	 * {@code keyFields} parameter.
	 *
	 * @param recordFormat The underlying record format.
	 * @param keyFields The fields used in the keys.
	 */
	public KeyRecordFormat(IRecordFormat recordFormat, int[] keyFields) {
		// Null or empty keyFields are rejected; the message calls recordFormat.toString(), so a
		// null recordFormat throws NullPointerException instead.
		if (keyFields != null && keyFields.length != 0) {
			this.recordFormat = recordFormat;
			// The array is kept without copying; changing it later changes this format's keys,
			// hash and equality.
			this.keyFields = keyFields;

			int[] newFieldMap = new int[recordFormat.getFieldCount()];
			// -1 marks non-key fields; KeyRecord treats any negative entry as "not a key".
			Arrays.fill(newFieldMap, -1);

			for (int i = 0; i < keyFields.length; i++) {
				final int fieldIndex = keyFields[i];
				final int type = recordFormat.getType(fieldIndex);

				if (!Types.isDictionarized(type)) {
					throw new IllegalArgumentException(
							"Key record format only supports dictionarized key fields: "
									+ recordFormat.getFieldName(fieldIndex));
				}
				// Example: keyFields {2, 0} on a 4-field format gives fieldMap {1, -1, 0, -1}. A
				// duplicated field index keeps only its last slot, leaving the earlier slot
				// unreachable by field index.
				newFieldMap[fieldIndex] = i;
			}
			this.fieldMap = newFieldMap;
		} else {
			throw new IllegalArgumentException("Empty key field selection: " + recordFormat.toString());
		}
	}

	@Override
	public int getFieldCount() {
		return this.recordFormat.getFieldCount();
	}

	@Override
	public String getFieldName(final int fieldIndex) {
		return this.recordFormat.getFieldName(fieldIndex);
	}

	@Override
	public List<String> getFieldNames() {
		return this.recordFormat.getFieldNames();
	}

	@Override
	public int getFieldIndex(final String fieldName) {
		return this.recordFormat.getFieldIndex(fieldName);
	}

	@Override
	public int getType(final int fieldIndex) {
		return this.recordFormat.getType(fieldIndex);
	}

	@Override
	public Object getDefault(int fieldIndex) {
		return this.recordFormat.getDefault(fieldIndex);
	}

	@Override
	public boolean useDefault(int fieldIndex, Object value) {
		return this.recordFormat.useDefault(fieldIndex, value);
	}

	@Override
	public Class<?> getContentClass(final int fieldIndex) {
		return this.recordFormat.getContentClass(fieldIndex);
	}

	@Override
	public void writeDefault(final IWritableRecord writableRecord, final int fieldIndex) {
		this.recordFormat.writeDefault(writableRecord, fieldIndex);
	}

	@Override
	public int writeDefault(final IWritableRecordBlock<?> records, final int fieldIndex,
			final int[] rowMask, final int numRows) {
		return this.recordFormat.writeDefault(records, fieldIndex, rowMask, numRows);
	}

	@Override
	public IWritableRecord newRecord() {
		return new KeyRecord(this);
	}

	@Override
	public IRecord newRecord(Object... tuple) {
		final KeyRecord key = new KeyRecord(this);
		for (final int keyField : this.keyFields) {
			// Tuple entries at key field indexes must be Integer positions; all other entries are
			// ignored.
			key.writeInt(keyField, (int) tuple[keyField]);
		}
		return key;
	}

	@Override
	public IRecord extractKey(final IRecord recordData) {
		final KeyRecord key = new KeyRecord(this);
		for (final int keyField : this.keyFields) {
			// Copies positions, not values, so recordData must be dictionarized on these key
			// fields.
			key.writeInt(keyField, recordData.readInt(keyField));
		}
		return key;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// keyFields order counts: {0, 2} and {2, 0} hash and compare as different formats.
		result = prime * result + Arrays.hashCode(this.keyFields);
		result = prime * result + (this.recordFormat == null ? 0 : this.recordFormat.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		KeyRecordFormat other = (KeyRecordFormat) obj;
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

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the underlying format is written; keyFields and fieldMap are not part of the
		// stream.
		this.recordFormat.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.recordFormat.readExternal(in);
	}


}
