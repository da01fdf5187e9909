package com.ixdaro.tech.chunks.api.types;

import com.ixdaro.tech.chunks.api.vectors.IVector;

import lombok.NonNull;

/** Kind of value a field holds, with its {@link Types} content code. */
public enum ContentType {

	BOOLEAN(Types.CONTENT_BOOLEAN, false),
	INTEGER(Types.CONTENT_INT, false),
	LONG(Types.CONTENT_LONG, false),
	FLOAT(Types.CONTENT_FLOAT, false),
	DOUBLE(Types.CONTENT_DOUBLE, false),
	STRING(Types.CONTENT_STRING, false),
	OBJECT(Types.CONTENT_OBJECT, false),
	BOOLEAN_ARRAY(Types.CONTENT_BOOLEAN, true),
	INTEGER_ARRAY(Types.CONTENT_INT, true),
	LONG_ARRAY(Types.CONTENT_LONG, true),
	FLOAT_ARRAY(Types.CONTENT_FLOAT, true),
	DOUBLE_ARRAY(Types.CONTENT_DOUBLE, true),
	STRING_ARRAY(Types.CONTENT_STRING, true),
	OBJECT_ARRAY(Types.CONTENT_OBJECT, true);

	/** The {@link Types} content code. */
	private final int code;

	private final boolean array;

	ContentType(final int code, final boolean array) {
		this.code = code;
		this.array = array;
	}

	public boolean isArray() {
		return this.array;
	}

	/** Whether the scalar values are Java primitives. */
	public boolean isPrimitive() {
		return this.code < Types.CONTENT_OBJECT;
	}

	/** Whether a value can be a String (String or Object content). */
	public boolean canBeString() {
		return !this.array && (this == STRING || this == OBJECT);
	}

	/** The content type of the elements of an array content type (itself for a scalar). */
	public ContentType resolveArrayInnerType() {
		return this.array ? fromCode(this.code, false) : this;
	}

	/** The array content type whose elements have this content type. */
	private ContentType toArray() {
		return this.array ? this : fromCode(this.code, true);
	}

	private static ContentType fromCode(final int code, final boolean array) {
		for (final ContentType c : values()) {
			if (c.code == code && c.array == array) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown content type code: " + code);
	}

	/** The content type of a {@link Types} type code. */
	public static ContentType fromType(final int type) {
		return fromCode(Types.getContentType(type), Types.isArray(type));
	}

	/** The content type of the values of a Java class. */
	public static ContentType fromClass(@NonNull final Class<?> clazz) {
		if (clazz == boolean.class || clazz == Boolean.class) {
			return BOOLEAN;
		} else if (clazz == int.class || clazz == Integer.class) {
			return INTEGER;
		} else if (clazz == long.class || clazz == Long.class) {
			return LONG;
		} else if (clazz == float.class || clazz == Float.class) {
			return FLOAT;
		} else if (clazz == double.class || clazz == Double.class) {
			return DOUBLE;
		} else if (clazz == String.class) {
			return STRING;
		} else if (clazz.isArray()) {
			return fromClass(clazz.getComponentType()).toArray();
		} else if (IVector.class.isAssignableFrom(clazz)) {
			return OBJECT_ARRAY;
		}
		return OBJECT;
	}
}
