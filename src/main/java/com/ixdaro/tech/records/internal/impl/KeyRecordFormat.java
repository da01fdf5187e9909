/*
 * Describes a key over a base record format. It keeps the base format and a non-empty selection of
 * field indices, all of which must be dictionarized, and precomputes fieldMap from field index to
 * key position for KeyRecord. Field metadata and default-value calls pass straight to the base
 * format, while record creation builds KeyRecord instances that hold only the key fields.
 * Externalization reads and writes the base format alone.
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

import lombok.EqualsAndHashCode;

/**
 * Equality and hash cover the base format and keyFields; fieldMap is excluded since the
 * constructor derives it from those two.
 */
@EqualsAndHashCode
public class KeyRecordFormat implements IKeyRecordFormat {
    /** Serial version UID. */
    private static final long serialVersionUID = 60113L;

    /** Base format. */
    private final IRecordFormat recordFormat;

    /** Key fields. */
    protected final int[] keyFields;

    /** Field mappings. */
    @EqualsAndHashCode.Exclude
    protected final int[] fieldMap;

    /**
     * Serialization constructor.
     *
     * @deprecated Serialization constructor.
     */
    @Deprecated(forRemoval = true)
    public KeyRecordFormat() {
        throw new IllegalStateException("Cannot use the serialization constructor.");
    }

    /**
     * Constructor.
     *
     * @param recordFormat the base format
     * @param keyFields the key fields
     */
    public KeyRecordFormat(final IRecordFormat recordFormat, int[] keyFields) {
        // A null or empty selection is rejected, so every KeyRecord has at least one coordinate.
        if (keyFields == null || keyFields.length == 0) {
            throw new IllegalArgumentException("Empty key field selection: " + recordFormat + ".");
        }

        this.recordFormat = recordFormat;
        this.keyFields = keyFields;

        final int[] fieldMap = new int[recordFormat.getFieldCount()];
        // Every field starts unmapped at -1; KeyRecord treats negative entries as non-key fields.
        Arrays.fill(fieldMap, -1);

        for (int i = 0; i < keyFields.length; i++) {
            final int fieldIndex = keyFields[i];
            final int type = recordFormat.getType(fieldIndex);
            // Each key field must be dictionarized, matching KeyRecord's int-only storage. The
            // check runs in key order, so the first failing field is the one named.
            if (!Types.isDictionarized(type)) {
                throw new IllegalArgumentException("Key record format only supports dictionarized key fields: "
                        + recordFormat.getFieldName(fieldIndex) + ".");
            }
            // Example: keyFields {4, 1} give fieldMap[4] = 0 and fieldMap[1] = 1, so key order
            // follows the selection, not field order; a repeated index keeps its last position.
            fieldMap[fieldIndex] = i;
        }

        this.fieldMap = fieldMap;
    }

    // Field information

    @Override
    public int getFieldCount() {
        return this.recordFormat.getFieldCount();
    }

    @Override
    public String getFieldName(int fieldIndex) {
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
    public int getType(int fieldIndex) {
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
    public Class<?> getContentClass(int fieldIndex) {
        return this.recordFormat.getContentClass(fieldIndex);
    }

    @Override
    public void writeDefault(final IWritableRecord writableRecord, final int fieldIndex) {
        this.recordFormat.writeDefault(writableRecord, fieldIndex);
    }

    @Override
    public int writeDefault(
            final IWritableRecordBlock<?> records,
            final int fieldIndex,
            final int[] rowMask,
            final int numRows) {
        return this.recordFormat.writeDefault(records, fieldIndex, rowMask, numRows);
    }

    // Record creation

    @Override
    public IWritableRecord newRecord() {
        return new KeyRecord(this);
    }

    @Override
    public IRecord newRecord(Object... tuple) {
        KeyRecord key = new KeyRecord(this);
        for (int keyField : keyFields) {
            // Only the key positions of the tuple are read, and each must be a non-null Integer
            // for the cast to unbox.
            key.writeInt(keyField, (int) tuple[keyField]);
        }
        return key;
    }

    @Override
    public IRecord extractKey(IRecord recordData) {
        KeyRecord key = new KeyRecord(this);
        for (int keyField : this.keyFields) {
            // Reads each key field of the source as an int and stores it in the new key; non-key
            // fields of the source are ignored.
            key.writeInt(keyField, recordData.readInt(keyField));
        }
        return key;
    }

    // Serialization

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        this.recordFormat.writeExternal(out);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        this.recordFormat.readExternal(in);
    }

}
