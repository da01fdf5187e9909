package com.ixdaro.tech.chunks.api.types;

/**
 * Content types of the older SQL dialect API; each one maps to the {@link ContentType} of the
 * same name.
 */
public enum ExtendedContentType {

	BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, STRING, OBJECT, BOOLEAN_ARRAY, INTEGER_ARRAY, LONG_ARRAY,
	FLOAT_ARRAY, DOUBLE_ARRAY, STRING_ARRAY, OBJECT_ARRAY;

	/** The matching {@link ContentType}. */
	public ContentType toContentType() {
		return ContentType.valueOf(name());
	}

	/** The extended content type matching a {@link ContentType}. */
	public static ExtendedContentType from(final ContentType contentType) {
		return valueOf(contentType.name());
	}
}
