/*
 * Handles an int-coded dictionary field. Every typed write passes the raw value to dictionary.map
 * and stores the returned int code in the primitive data at the field's offset, inside either a
 * single record or a block row. Defaults and table transfers write an int that is already coded
 * through the parent's writeInt, bypassing the dictionary. The static factory returns this handler
 * only when a dictionary is given; otherwise it falls back to the plain handler from
 * createHandler.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.IByteRecordBlock;
import com.ixdaro.tech.records.internal.IWritableByteRecord;
import com.ixdaro.tech.records.private_.encoding.PrimitiveEncoding;

import jakarta.annotation.Nullable;

/**
 * A {@link ARecordFieldHandler} for a dictionarized field.
 */
public class DictionarizedFieldHandler extends ARecordFieldHandler.PrimitiveIntHandler {

	/** The dictionary where the field values are stored. */
	private final IWritableDictionary<Object> dictionary;

	/**
	 * Creator.
	 *
	 * @param format the record format to which it belongs
	 * @param fieldIndex the index of the field
	 * @param dictionarizedDefaultValue the default to use, not null
	 * @param dictionary the dictionary used for this field
	 */
	private DictionarizedFieldHandler(
			RecordFormat format,
			int fieldIndex,
			int dictionarizedDefaultValue,
			IWritableDictionary<Object> dictionary) {
		// The parent int handler keeps this default, so defaultValue is already a dictionary code,
		// not a raw value.
		super(format, fieldIndex, dictionarizedDefaultValue);
		this.dictionary = dictionary;
	}

	@Override
	public void writeDefault(IByteRecord byteRecord) {
		// Calls super.writeInt rather than this.writeInt, because the override below would map the
		// coded default through the dictionary a second time.
		super.writeInt(byteRecord, this.defaultValue);
	}

	@Override
	public void writeDefault(IByteRecordBlock block, int row) {
		super.writeInt(block, row, this.defaultValue);
	}

	@Override
	public void write(IByteRecord byteRecord, @Nullable Object rawValue) {
		// The raw value, null included, goes to map as it is; whatever code the dictionary returns
		// is written as an int at the field's offset.
		PrimitiveEncoding.putInt(
				byteRecord.getPrimitiveData(),
				getOffset(byteRecord),
				this.dictionary.map(rawValue));
	}

	@Override
	public void write(IByteRecordBlock block, int row, @Nullable Object rawValue) {
		PrimitiveEncoding.putInt(
				block.getPrimitiveData(),
				getOffset(row),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeBoolean(IByteRecord byteRecord, boolean rawValue) {
		// Every primitive write also maps the value before storing it, so e.g. writeInt(record, 7)
		// stores the dictionary's code for 7, not 7 itself.
		PrimitiveEncoding.putInt(
				byteRecord.getPrimitiveData(),
				getOffset(byteRecord),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeBoolean(IByteRecordBlock block, int row, boolean rawValue) {
		PrimitiveEncoding.putInt(
				block.getPrimitiveData(),
				getOffset(row),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeInt(IByteRecord byteRecord, int rawValue) {
		PrimitiveEncoding.putInt(
				byteRecord.getPrimitiveData(),
				getOffset(byteRecord),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeInt(IByteRecordBlock block, int row, int rawValue) {
		PrimitiveEncoding.putInt(
				block.getPrimitiveData(),
				getOffset(row),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeLong(IByteRecord byteRecord, long rawValue) {
		PrimitiveEncoding.putInt(
				byteRecord.getPrimitiveData(),
				getOffset(byteRecord),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeLong(IByteRecordBlock block, int row, long rawValue) {
		PrimitiveEncoding.putInt(
				block.getPrimitiveData(),
				getOffset(row),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeFloat(IByteRecord byteRecord, float rawValue) {
		PrimitiveEncoding.putInt(
				byteRecord.getPrimitiveData(),
				getOffset(byteRecord),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeFloat(IByteRecordBlock block, int row, float rawValue) {
		PrimitiveEncoding.putInt(
				block.getPrimitiveData(),
				getOffset(row),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeDouble(IByteRecord byteRecord, double rawValue) {
		PrimitiveEncoding.putInt(
				byteRecord.getPrimitiveData(),
				getOffset(byteRecord),
				this.dictionary.map(rawValue));
	}

	@Override
	public void writeDouble(IByteRecordBlock block, int row, double rawValue) {
		PrimitiveEncoding.putInt(
				block.getPrimitiveData(),
				getOffset(row),
				this.dictionary.map(rawValue));
	}

	@Override
	protected void transferFrom(ITable sourceTable, int columnIndex, int rowIndex, IWritableByteRecord destinationRecord) {
		// The int read from the table is written unchanged through super.writeInt, bypassing the
		// mapping in this.writeInt, so the table column is treated as already coded.
		super.writeInt(destinationRecord, sourceTable.readInt(rowIndex, columnIndex));
	}

	/** Creates a {@link ARecordFieldHandler} for a dictionarized field. */
	public static ARecordFieldHandler createDictionarizedHandler(RecordFormat format,
			int fieldIndex,
			@Nullable Object defaultValue,
			@Nullable IWritableDictionary<Object> dictionary) {
		// Without a dictionary the field is handled as a plain field by createHandler. With one,
		// the asserts run only when assertions are enabled. If they are off, a non-Integer default
		// fails at the cast, and a null default fails when it is unboxed into the int parameter.
		if (dictionary != null) {
			assert Types.isDictionarized(format.getType(fieldIndex))
				: "The field should be dictionarized: " + fieldIndex;
			assert defaultValue instanceof Integer
				: "The default value should be dictionarized: " + defaultValue;
			return new DictionarizedFieldHandler(format, fieldIndex, (Integer) defaultValue, dictionary);
		} else {
			return createHandler(format, fieldIndex, defaultValue);
		}
	}
}
