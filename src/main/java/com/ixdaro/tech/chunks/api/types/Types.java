package com.ixdaro.tech.chunks.api.types;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/**
 * Integer type codes of fields and vector components.
 *
 * <p>Bits 4 to 7 hold the content type (0 boolean, 48 int, 64 long, 80 float, 96 double, 128
 * object, 144 string); the bits above hold the flags dictionarized, nullable, empty-string
 * support, array and primitive.
 */
public final class Types {

	/** Mask of the content type bits. */
	public static final int CONTENT_TYPE_MASK = 0xF0;

	public static final int CONTENT_BOOLEAN = 0;
	public static final int CONTENT_INT = 48;
	public static final int CONTENT_LONG = 64;
	public static final int CONTENT_FLOAT = 80;
	public static final int CONTENT_DOUBLE = 96;
	public static final int CONTENT_OBJECT = 128;
	public static final int CONTENT_STRING = 144;

	public static final int DICTIONARIZED_FLAG = 1 << 8;
	public static final int NULLABLE_FLAG = 1 << 9;
	public static final int EMPTY_STRING_FLAG = 1 << 10;
	public static final int ARRAY_FLAG = 1 << 11;
	public static final int PRIMITIVE_FLAG = 1 << 12;

	public static final int TYPE_BOOLEAN = createType(CONTENT_BOOLEAN, false, false, false, false, true);
	public static final int TYPE_INT = createType(CONTENT_INT, false, false, false, false, true);
	public static final int TYPE_LONG = createType(CONTENT_LONG, false, false, false, false, true);
	public static final int TYPE_FLOAT = createType(CONTENT_FLOAT, false, false, false, false, true);
	public static final int TYPE_DOUBLE = createType(CONTENT_DOUBLE, false, false, false, false, true);
	public static final int TYPE_STRING = createType(CONTENT_STRING, false, false, true, false, false);
	public static final int TYPE_OBJECT = createType(CONTENT_OBJECT, false, false, true, false, false);

	public static final int TYPE_BOOLEAN_NULLABLE = TYPE_BOOLEAN | NULLABLE_FLAG;
	public static final int TYPE_INT_NULLABLE = TYPE_INT | NULLABLE_FLAG;
	public static final int TYPE_LONG_NULLABLE = TYPE_LONG | NULLABLE_FLAG;
	public static final int TYPE_FLOAT_NULLABLE = TYPE_FLOAT | NULLABLE_FLAG;
	public static final int TYPE_DOUBLE_NULLABLE = TYPE_DOUBLE | NULLABLE_FLAG;
	public static final int TYPE_STRING_NULLABLE = TYPE_STRING | NULLABLE_FLAG;

	public static final int TYPE_INT_ARRAY = createType(CONTENT_INT, false, true, false, true, true);
	public static final int TYPE_LONG_ARRAY = createType(CONTENT_LONG, false, true, false, true, true);
	public static final int TYPE_FLOAT_ARRAY = createType(CONTENT_FLOAT, false, true, false, true, true);
	public static final int TYPE_DOUBLE_ARRAY = createType(CONTENT_DOUBLE, false, true, false, true, true);
	public static final int TYPE_OBJECT_ARRAY = createType(CONTENT_OBJECT, false, true, false, true, false);

	private Types() {}

	/** Builds a type code from its content type and flags. */
	public static int createType(
			final int contentType,
			final boolean dictionarized,
			final boolean nullable,
			final boolean supportEmptyString,
			final boolean isArray,
			final boolean isPrimitive) {
		int type = contentType & CONTENT_TYPE_MASK;
		if (dictionarized) {
			type |= DICTIONARIZED_FLAG;
		}
		if (nullable) {
			type |= NULLABLE_FLAG;
		}
		if (supportEmptyString) {
			type |= EMPTY_STRING_FLAG;
		}
		if (isArray) {
			type |= ARRAY_FLAG;
		}
		if (isPrimitive) {
			type |= PRIMITIVE_FLAG;
		}
		return type;
	}

	public static int getContentType(final int type) {
		return type & CONTENT_TYPE_MASK;
	}

	public static boolean isDictionarized(final int type) {
		return (type & DICTIONARIZED_FLAG) != 0;
	}

	public static boolean isNullable(final int type) {
		return (type & NULLABLE_FLAG) != 0;
	}

	public static boolean supportEmptyString(final int type) {
		return (type & EMPTY_STRING_FLAG) != 0;
	}

	public static boolean isArray(final int type) {
		return (type & ARRAY_FLAG) != 0;
	}

	public static boolean isPrimitive(final int type) {
		return (type & PRIMITIVE_FLAG) != 0;
	}

	public static int dictionarize(final int type) {
		return type | DICTIONARIZED_FLAG;
	}

	public static int undictionarize(final int type) {
		return type & ~DICTIONARIZED_FLAG;
	}

	/**
	 * The content type in which values of this type are stored: int for dictionarized fields
	 * (positions), object for arrays (vectors), else the content type.
	 */
	public static int getPhysicalType(final int type) {
		if (isDictionarized(type)) {
			return CONTENT_INT;
		}
		if (isArray(type)) {
			return CONTENT_OBJECT;
		}
		return getContentType(type);
	}

	/** Returns the type itself: the physical type is derived from the flags. */
	public static int addPhysicalType(final int type) {
		return type;
	}

	/** Whether values of this type are stored as a primitive in records. */
	public static boolean storedAsPrimitive(final int type) {
		return getPhysicalType(type) < CONTENT_OBJECT;
	}

	/** Byte length of a primitive stored value of this type. */
	public static int getLength(final int type) {
		return switch (getPhysicalType(type)) {
		case CONTENT_BOOLEAN -> 1;
		case CONTENT_INT, CONTENT_FLOAT -> 4;
		case CONTENT_LONG, CONTENT_DOUBLE -> 8;
		default -> throw new IllegalArgumentException("Not a primitive type: " + toString(type));
		};
	}

	/** Whether the type is a number array stored as an off-heap vector. */
	public static boolean isOffHeapVector(final int type) {
		if (!isArray(type)) {
			return false;
		}
		final int content = getContentType(type);
		return content == CONTENT_INT || content == CONTENT_LONG || content == CONTENT_FLOAT
				|| content == CONTENT_DOUBLE;
	}

	/** The Java class of the values of this type. */
	public static Class<?> getTypeClass(final int type) {
		if (isArray(type)) {
			return IVector.class;
		}
		return switch (getContentType(type)) {
		case CONTENT_BOOLEAN -> Boolean.class;
		case CONTENT_INT -> Integer.class;
		case CONTENT_LONG -> Long.class;
		case CONTENT_FLOAT -> Float.class;
		case CONTENT_DOUBLE -> Double.class;
		case CONTENT_STRING -> String.class;
		default -> Object.class;
		};
	}

	/** Name of a content type. */
	public static String getContentTypeString(final int type) {
		return switch (getContentType(type)) {
		case CONTENT_BOOLEAN -> "boolean";
		case CONTENT_INT -> "int";
		case CONTENT_LONG -> "long";
		case CONTENT_FLOAT -> "float";
		case CONTENT_DOUBLE -> "double";
		case CONTENT_OBJECT -> "Object";
		case CONTENT_STRING -> "String";
		default -> "unknown(" + getContentType(type) + ")";
		};
	}

	/** Short name of the type: its content type, with [] for arrays. */
	public static String getTypeString(final int type) {
		return getContentTypeString(type) + (isArray(type) ? "[]" : "");
	}

	/** Full description of a type code with its flags. */
	public static String toString(final int type) {
		final StringBuilder sb = new StringBuilder(getTypeString(type));
		if (isDictionarized(type)) {
			sb.append(" dictionarized");
		}
		if (isNullable(type)) {
			sb.append(" nullable");
		}
		if (supportEmptyString(type)) {
			sb.append(" emptyString");
		}
		if (isPrimitive(type)) {
			sb.append(" primitive");
		}
		return sb.toString();
	}

	/**
	 * Checks that a value can be held by a field of the given type.
	 *
	 * @throws IllegalArgumentException when it cannot
	 */
	public static void validateValueType(
			final String message,
			final String location,
			final Object value,
			final int expectedType) {
		if (value == null) {
			if (!isNullable(expectedType) && storedAsPrimitive(undictionarize(expectedType))) {
				throw new IllegalArgumentException(message + ": " + location + " is null but the type "
						+ toString(expectedType) + " is not nullable.");
			}
			return;
		}
		final boolean valid;
		if (isArray(expectedType)) {
			valid = value instanceof IVector || value.getClass().isArray();
		} else {
			valid = switch (getContentType(expectedType)) {
			case CONTENT_BOOLEAN -> value instanceof Boolean;
			case CONTENT_INT -> value instanceof Integer;
			case CONTENT_LONG -> value instanceof Long;
			case CONTENT_FLOAT -> value instanceof Float;
			case CONTENT_DOUBLE -> value instanceof Double;
			case CONTENT_STRING -> value instanceof String;
			default -> true;
			};
		}
		if (!valid) {
			throw new IllegalArgumentException(message + ": " + location + " = " + value + " ("
					+ value.getClass().getName() + ") does not match the type " + toString(expectedType) + ".");
		}
	}
}
