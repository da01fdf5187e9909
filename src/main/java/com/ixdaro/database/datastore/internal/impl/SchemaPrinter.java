package com.ixdaro.database.datastore.internal.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;

import gnu.trove.list.TIntList;

/**
 * Text helpers to print the schema of a datastore.
 */
public final class SchemaPrinter {

	private SchemaPrinter() {}

	/**
	 * Builds the text naming the indexes a field belongs to: "K" for a key field, "U" for each
	 * unique index and "S" for each secondary index, separated by spaces.
	 *
	 * @param store the store version holding the field
	 * @param fieldIndex the position of the field in the store format
	 * @param withFieldNames whether each index is followed by the names of its fields
	 * @return the text, empty when the field is in no index
	 */
	public static String buildFieldIndexes(
			final IStoreVersion store,
			final int fieldIndex,
			final boolean withFieldNames) {
		final IStoreMetadata metadata = store.getMetadata();
		final StringBuilder sb = new StringBuilder();
		for (final int keyField : metadata.getStoreFormat().getKeyFields()) {
			if (keyField == fieldIndex) {
				sb.append("K");
				break;
			}
		}
		append(sb, "U", metadata.getUniqueFields(), store, fieldIndex, withFieldNames);
		append(sb, "S", metadata.getSecondaryFields(), store, fieldIndex, withFieldNames);
		return sb.toString();
	}

	private static void append(
			final StringBuilder sb,
			final String prefix,
			final TIntList[] indexes,
			final IStoreVersion store,
			final int fieldIndex,
			final boolean withFieldNames) {
		for (final TIntList fields : indexes) {
			if (fields.contains(fieldIndex)) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(prefix);
				if (withFieldNames) {
					sb.append(store.getFieldNames(fields));
				}
			}
		}
	}
}
