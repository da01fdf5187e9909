package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.KeyRecordFormat;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Name, key field positions and record format of a store; the key record format is derived from
 * them and rebuilt after deserialization.
 */
public class StoreFormat implements IStoreFormat {

	protected String name;

	/** An array with all the fields marked as key fields in the record format. */
	protected int[] keyFields;

	/** The format of a record of the store. */
	protected IRecordFormat recordFormat;

	/** The equivalent format of key fields, or <code>null</code> if the store has no key. */
	protected transient KeyRecordFormat keyRecordFormat;

	/** Constructor. Do NOT use: only for {@link java.io.Externalizable}. */
	public StoreFormat() {
	}

	/**
	 * Constructor.
	 *
	 * @param name the name of the store
	 * @param keyFields an array with all the fields marked as key fields in the record format
	 * @param recordFormat the format of a record of the store
	 */
	public StoreFormat(final String name,
					   final int[] keyFields,
					   final IRecordFormat recordFormat) {
		this.name = name;
		this.keyFields = keyFields;
		this.recordFormat = recordFormat;
		this.keyRecordFormat = setupKeyFormat(recordFormat, keyFields);
	}

	/**
	 * Sets up a key record format.
	 *
	 * @param recordFormat the record format
	 * @param keyFields the fields composing the key, if any
	 *
	 * @return the equivalent {@link KeyRecordFormat}, or <code>null</code> if no key record format can be created
	 */
	protected static KeyRecordFormat setupKeyFormat(final IRecordFormat recordFormat,
													final int[] keyFields) {
		// A null and an empty key array both mean the store has no key, giving a null key format.
		return (keyFields != null && keyFields.length != 0) ? new KeyRecordFormat(recordFormat, keyFields) : null;
	}

	@Override
	public String getStoreName() {
		return name;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return recordFormat;
	}

	@Override
	public KeyRecordFormat getKeyRecordFormat() {
		return keyRecordFormat;
	}

	@Override
	public int[] getKeyFields() {
		return keyFields;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals; the transient key format is derived from them and
		// left out.
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(keyFields);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((recordFormat == null) ? 0 : recordFormat.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final StoreFormat other = (StoreFormat) obj;
		// A null keyFields and an empty array are not equal here, though both give no key format.
		if (!Arrays.equals(keyFields, other.keyFields)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (recordFormat == null) {
			if (other.recordFormat != null) {
				return false;
			}
		} else if (!recordFormat.equals(other.recordFormat)) {
			return false;
		}
		return true;
	}

	/**
	 * Layout: name, a presence flag, then key count and positions when keyFields is non-null, then
	 * the record format; readExternal reads in this same order.
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// writeUTF limits the name to 65535 encoded bytes.
		out.writeUTF(name);

		if (keyFields != null) {
			out.writeBoolean(true);
			out.writeInt(keyFields.length);
			for (int k = 0; k < keyFields.length; k++) {
				out.writeInt(keyFields[k]);
			}
		} else {
			out.writeBoolean(false);
		}

		recordFormat.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.name = in.readUTF();

		// When the flag is false keyFields is left untouched, which is null on an instance built
		// with the no-argument constructor.
		if (in.readBoolean()) {
			final int keyCount = in.readInt();
			keyFields = new int[keyCount];
			for (int k = 0; k < keyCount; k++) {
				keyFields[k] = in.readInt();
			}
		}

		// The record format is always read back as a RecordFormat, whatever implementation was
		// written.
		recordFormat = new RecordFormat();
		recordFormat.readExternal(in);

		// keyRecordFormat is transient, so it is rebuilt from the restored fields.
		keyRecordFormat = setupKeyFormat(recordFormat, keyFields);
	}

	@Override
	public String toString() {
		return "StoreFormat [name=" + name
				+ ", keyColumns=" + Arrays.toString(keyFields)
				+ ", recordFormat=" + recordFormat + "]";
	}

}
