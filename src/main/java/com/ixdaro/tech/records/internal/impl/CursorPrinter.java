package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.types.IFieldType;

/**
 * Helpers to print the content of cursors as tables.
 */
public final class CursorPrinter {

	private CursorPrinter() {
	}

	/**
	 * @param fieldType the type of a field
	 * @param dictionarized whether the field is dictionarized
	 * @return the description of the field shown under its name, e.g. {@code STRING (dict)}
	 */
	public static String buildFieldMeta(final IFieldType fieldType, final boolean dictionarized) {
		final String type = String.valueOf(fieldType.getContentType());
		return dictionarized ? type + " (dict)" : type;
	}
}
