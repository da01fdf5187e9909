package com.ixdaro.tech.chunks.internal.types;

import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.Types;

/** Bridges {@link Types} codes and {@link FieldType field types}. */
public final class FieldTypeUtil {

	private FieldTypeUtil() {}

	/**
	 * A builder of the field type of a {@link Types} code: its content type and nullability (the
	 * default value follows).
	 */
	public static FieldType.FieldTypeBuilder from(final int type) {
		final FieldType.FieldTypeBuilder builder = FieldType.builder().contentType(ContentType.fromType(type));
		if (Types.isNullable(type)) {
			builder.nullable(true);
		}
		if (!Types.supportEmptyString(type)) {
			builder.supportEmptyString(false);
		}
		return builder;
	}
}
