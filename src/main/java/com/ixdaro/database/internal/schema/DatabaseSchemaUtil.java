package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.JoinPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers on the schema of a database.
 */
public final class DatabaseSchemaUtil {

	private DatabaseSchemaUtil() {}

	/**
	 * Lists every field reachable from a table through joins, each aliased by its expression
	 * (path elements and field joined by the path separator).
	 *
	 * @param schema the schema
	 * @param baseTable the table
	 * @return the fields, those of the table first
	 */
	public static List<AliasedField> getAllReachableFields(final IDatabaseSchema schema, final String baseTable) {
		return schema.getAllReachableFields(baseTable, JoinPath.EMPTY).stream()
				.map(path -> AliasedField.create(DeprecatedDatabaseApi.getExpression(path), path))
				.toList();
	}

	/**
	 * Extracts the key of each row of a table.
	 *
	 * @param schema the schema
	 * @param table the table
	 * @param tuples full rows of the table, in the order of its fields
	 * @return the values of the key fields of each row, in the order of the table's key
	 */
	public static List<Object[]> extractKeyFields(
			final IDatabaseSchema schema,
			final String table,
			final Collection<Object[]> tuples) {
		final IDataTable dataTable = schema.getTable(table);
		final int[] keyIndexes = dataTable.getKeyFieldNames().stream().mapToInt(dataTable::getFieldIndex).toArray();
		final List<Object[]> keys = new ArrayList<>(tuples.size());
		for (final Object[] tuple : tuples) {
			final Object[] key = new Object[keyIndexes.length];
			for (int i = 0; i < keyIndexes.length; i++) {
				key[i] = tuple[keyIndexes[i]];
			}
			keys.add(key);
		}
		return keys;
	}
}
