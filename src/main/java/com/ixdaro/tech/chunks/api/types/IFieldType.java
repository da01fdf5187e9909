package com.ixdaro.tech.chunks.api.types;

import com.ixdaro.tech.core.api.cell.IWritableCell;

/**
 * Type descriptor for a field. It is composed of the following elements:
 *
 * <ul>
 *   <li>the {@link #getDataClass() data class}: the data class of the data stored in this field.
 *   <li>the {@link #getContentType() content type}: the content type of the field, with knowledge of primitive type
 *       and whether the type is an array or not
 *   <li>the {@link #supportEmptyString() support for empty string}: whether the field type accepts empty string values.
 *       Used for {@link ContentType#STRING STRING} and {@link ContentType#OBJECT OBJECT} fields to know if the field
 *       type accepts empty string values.
 * </ul>
 *
 */
public interface IFieldType {

	/**
	 * Returns the Java class of this field. This class provides the exact type of the field.
	 *
	 * <p>The data class cannot be {@code null}.
	 *
	 * @return the data class of this field
	 */
	Class<?> getDataClass();

	/** Returns the {@link ContentType} of this field. */
	ContentType getContentType();

	/**
	 * Indicates whether the field supports null values or not.
	 *
	 * @return true if the field supports null values, false otherwise
	 */
	boolean isNullable();

	/**
	 * Indicates whether this field type is an array type or not.
	 *
	 * @return true if the type of this field is an array, false otherwise
	 */
	default boolean isArray() {
		return getContentType().isArray();
	}

	/**
	 * Indicates whether the content type of this field is primitive or not.
	 *
	 * @return true if the type of this field is a primitive type, false otherwise
	 */
	default boolean isPrimitive() {
		return getContentType().isPrimitive();
	}

	/**
	 * Indicates whether this field is capable of storing String values or not.
	 *
	 * @return true if the field can be a String, false otherwise
	 */
	default boolean canBeString() {
		return getContentType().canBeString();
	}

	/**
	 * Returns true if the field type accepts to take empty string as a value. Despites the its name, this method is
	 * applicable to all fields, but the result is only different from {@code false} for {@link ContentType#STRING
	 * STRING} and {@link ContentType#OBJECT OBJECT} types. Empty String is only valid for those two types by definition.
	 *
	 * @return true if the field type accepts empty string as a value, false otherwise
	 */
	boolean supportEmptyString();

	/**
	 * Returns the default value of this field while it is not specified. It can be {@code null} only if the type is
	 * nullable.
	 */
	Object getDefaultValue();

	/**
	 * Writes the default value inside the {@code targetCell} given in parameter.
	 *
	 * @param targetCell the cell in which to store the value
	 */
	void writeDefault(final IWritableCell targetCell);

	/**
	 * Returns the legacy data type of this field.
	 *
	 * @deprecated Scheduled for removal.
	 */
	@Deprecated(forRemoval = true, since = "6.1.0")
	default int getUndictionarizedDataType() {
		// A scalar content type and its array counterpart share the same base value, and only the
		// isArray() argument tells them apart. The second argument is always false, and the
		// remaining flags come from this type.
		return switch (getContentType()) {
		case BOOLEAN, BOOLEAN_ARRAY -> Types.createType(0,
				false,
				isNullable(),
				supportEmptyString(),
				isArray(),
				isPrimitive());
		case INTEGER, INTEGER_ARRAY -> Types.createType(48,
				false,
				isNullable(),
				supportEmptyString(),
				isArray(),
				isPrimitive());
		case LONG, LONG_ARRAY -> Types.createType(64,
				false,
				isNullable(),
				supportEmptyString(),
				isArray(),
				isPrimitive());
		case FLOAT, FLOAT_ARRAY -> Types.createType(80,
				false,
				isNullable(),
				supportEmptyString(),
				isArray(),
				isPrimitive());
		case DOUBLE, DOUBLE_ARRAY -> Types.createType(96,
				false,
				isNullable(),
				supportEmptyString(),
				isArray(),
				isPrimitive());
		case STRING, STRING_ARRAY -> Types.createType(144,
				false,
				isNullable(),
				supportEmptyString(),
				isArray(),
				isPrimitive());
		case OBJECT, OBJECT_ARRAY -> Types.createType(128,
				false,
				isNullable(),
				supportEmptyString(),
				isArray(),
				isPrimitive());
		// This is reached only for content types not listed above.
		default -> throw new IllegalStateException("Unrecognized content type: " + getContentType() + ".");
		};
	}

}
