package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.records.internal.impl.AReadonlyRecordFormat;

import java.util.List;

/**
 * A class representing the format of record group-by coordinates where field names and field types
 * are fixed.
 */
public final class CoordinatesFormat extends AReadonlyRecordFormat implements ICoordinatesFormat {

	private final List<String> fieldNames;
	private final List<IFieldType> fieldTypes;

	/**
	 * Constructor.
	 *
	 * @param fieldNames names of the fields in the corresponding order
	 * @param fieldTypes the field types in the corresponding order
	 */
	public CoordinatesFormat(
			final List<String> fieldNames,
			final List<? extends IFieldType> fieldTypes) {

		// Names and types are paired by index, so their counts must match.
		if (fieldNames.size() != fieldTypes.size()) {
			throw new IllegalArgumentException(
					"The number of field names " + fieldNames.size()
							+ " should match the number of field types "
							+ fieldTypes.size());
		}
		// Names keep the caller's list while types are copied. getFieldNames returns a fresh copy
		// each call.
		this.fieldNames = fieldNames;
		this.fieldTypes = List.copyOf(fieldTypes);
	}

	@Override
	public int getFieldCount() {
		// Equal to the name count, because of the constructor check.
		return this.fieldTypes.size();
	}

	@Override
	public String getFieldName(final int fieldIndex) {
		return this.fieldNames.get(fieldIndex);
	}

	@Override
	public List<String> getFieldNames() {
		return List.copyOf(fieldNames);
	}

	@Override
	public int getFieldIndex(final String fieldName) {
		// -1 when the name is absent. With duplicate names, the first index is returned.
		return this.fieldNames.indexOf(fieldName);
	}

	@Override
	public Class<?> getContentClass(final int fieldIndex) {
		return this.fieldTypes.get(fieldIndex).getDataClass();
	}

	@Override
	public int getType(final int fieldIndex) {
		return this.fieldTypes.get(fieldIndex).getUndictionarizedDataType();
	}

	@Override
	public Object getDefault(final int fieldIndex) {
		return this.fieldTypes.get(fieldIndex).getDefaultValue();
	}
}
