/*
 * Builds readable multi-line text for a database schema: the schema version writes a header with
 * the database id, then one indented line per table listing its fields and key field names, then
 * one line per join rendered by the join version, and ends with a closing brace on its own line.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;

import java.util.stream.Collectors;

/**
 * Text descriptions of schemas.
 */
public final class SchemaHelper {

	private SchemaHelper() {}

	/**
	 * @param schema a schema
	 * @return its tables with their fields and keys, then its joins
	 */
	public static String toString(final IDatabaseSchema schema) {
		final StringBuilder builder = new StringBuilder("Schema ").append(schema.getDatabaseId()).append(" {");
		for (final IDataTable table : schema.getTables()) {
			builder.append(System.lineSeparator()).append("  ").append(table.getName())
					.append(table.getFields().stream().map(SchemaHelper::fieldToString).collect(Collectors.joining(", ", "(", ")")))
					.append(" key ").append(table.getKeyFieldNames());
		}
		for (final ITableJoin join : schema.getJoins()) {
			builder.append(System.lineSeparator()).append("  ").append(toString(join));
		}
		return builder.append(System.lineSeparator()).append('}').toString();
	}

	/**
	 * @param join a join
	 * @return its name, tables and field pairs
	 */
	public static String toString(final ITableJoin join) {
		// Field pairs are sorted as strings so the text does not depend on mapping order; pairs
		// b=x and a=y print as " [a=y, b=x]", and no mappings give " []".
		return "Join " + join.getName() + ": " + join.getSourceTableName() + " -> " + join.getTargetTableName()
				+ join.getFieldMappings().stream()
						.map(m -> m.getSourceField() + "=" + m.getTargetField())
						.sorted()
						.collect(Collectors.joining(", ", " [", "]"));
	}

	private static String fieldToString(final IDataTableField field) {
		// Each field prints as its name, a colon, then its type.
		return field.getName() + ":" + field.getType();
	}
}
