/*
 * Contract for mapping a remote column's JDBC description to a local field type.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.tech.chunks.api.types.IFieldType;

/**
 * Service used to match field data types.
 */
public interface IJdbcTypeMatcher {

	/**
	 * The table id and column name identify the column, and config gives access to the database
	 * for implementations that need it.
	 */
	IFieldType matchType(
			final ExternalFieldDescriptor externalFieldDesc,
			final IJdbcConfiguration config,
			final SqlTableId tableId,
			final String name);
}
