package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import gnu.trove.TIntCollection;

import java.io.Externalizable;
import java.util.List;
import java.util.StringJoiner;

/**
 * Describes the fields of a record: their names, types, content classes and default values.
 */
public interface IRecordFormat extends Externalizable {

	/** @return the number of fields */
	int getFieldCount();

	/** @return the name of the field */
	String getFieldName(int fieldIndex);

	/** @return the names of all fields, in field order */
	List<String> getFieldNames();

	/** @return the index of the named field, or -1 when there is no such field */
	int getFieldIndex(String fieldName);

	/** @return the type ({@link Types}) of the field */
	int getType(int fieldIndex);

	/** @return the class of the values of the field */
	Class<?> getContentClass(int fieldIndex);

	/** @return the default value of the field */
	Object getDefault(int fieldIndex);

	/** @return whether the given value is to be replaced by the default of the field */
	boolean useDefault(int fieldIndex, Object value);

	/** Writes the default value of the field into the record. */
	void writeDefault(IWritableRecord writableRecord, int fieldIndex);

	/**
	 * Writes the default value of the field in the rows {@code r < numRows} of the block whose
	 * {@code fromRows[r]} is {@link Integer#MAX_VALUE}.
	 *
	 * @return the number of rows left untouched
	 */
	int writeDefault(IWritableRecordBlock<?> records, int fieldIndex, int[] fromRows, int numRows);

	/** @return a new empty record of this format */
	IWritableRecord newRecord();

	/** @return a new record of this format holding the given values */
	IRecord newRecord(Object... tuple);

	/** @return the names of the given fields, e.g. {@code [a, c]} */
	default String getFieldNames(final TIntCollection fields) {
		final StringJoiner joiner = new StringJoiner(", ", "[", "]");
		fields.forEach(f -> {
			joiner.add(getFieldName(f));
			return true;
		});
		return joiner.toString();
	}

	/** @return the types of the fields, dictionarized types replaced by their plain types */
	default int[] getNonDictionarizedTypes() {
		final int[] types = new int[getFieldCount()];
		for (int f = 0; f < types.length; f++) {
			types[f] = Types.undictionarize(getType(f));
		}
		return types;
	}

	/**
	 * Builds the plain format of a dictionarized format: each field that has a dictionary in the
	 * provider gets its plain type, and its default value is read from the dictionary.
	 */
	static IRecordFormat undictionarize(final IRecordFormat format, final IDictionaryProvider dictionaries) {
		final int count = format.getFieldCount();
		final String[] names = new String[count];
		final Object[] defaults = new Object[count];
		final Class<?>[] classes = new Class<?>[count];
		final int[] types = new int[count];
		for (int f = 0; f < count; f++) {
			names[f] = format.getFieldName(f);
			classes[f] = format.getContentClass(f);
			final IDictionary<?> dictionary = dictionaries == null ? null : dictionaries.getDictionary(f);
			final Object defaultValue = format.getDefault(f);
			if (dictionary != null && Types.isDictionarized(format.getType(f))) {
				types[f] = Types.undictionarize(format.getType(f));
				defaults[f] = defaultValue instanceof Integer code && code >= 0 && code < dictionary.size()
						? dictionary.read(code)
						: null;
			} else {
				types[f] = format.getType(f);
				defaults[f] = defaultValue;
			}
		}
		return new RecordFormat(names, defaults, classes, types);
	}

	/**
	 * Builds the dictionarized format of a plain format: each field that has a dictionary in the
	 * provider gets a dictionarized type, and its default value is the position of the plain default
	 * in the dictionary.
	 */
	@SuppressWarnings("unchecked")
	static IRecordFormat dictionarize(final IRecordFormat format, final IDictionaryProvider dictionaries) {
		final int count = format.getFieldCount();
		final String[] names = new String[count];
		final Object[] defaults = new Object[count];
		final Class<?>[] classes = new Class<?>[count];
		final int[] types = new int[count];
		for (int f = 0; f < count; f++) {
			names[f] = format.getFieldName(f);
			classes[f] = format.getContentClass(f);
			final IDictionary<?> dictionary = dictionaries == null ? null : dictionaries.getDictionary(f);
			if (dictionary != null && !Types.isDictionarized(format.getType(f))) {
				types[f] = Types.dictionarize(format.getType(f));
				defaults[f] = ((IDictionary<Object>) dictionary).getPosition(format.getDefault(f));
			} else {
				types[f] = format.getType(f);
				defaults[f] = format.getDefault(f);
			}
		}
		return new RecordFormat(names, defaults, classes, types);
	}
}
