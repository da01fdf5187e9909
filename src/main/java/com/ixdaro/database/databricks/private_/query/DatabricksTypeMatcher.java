/*
 * Maps Databricks JDBC column descriptors to internal field types through one shared instance.
 * Array columns, which the driver reports as string types named like ARRAY<...>, are recognised by
 * type name, and their element type is mapped to a standard array type. Timestamps carrying a
 * timezone map to the standard timestamp type.
 */
package com.ixdaro.database.databricks.private_.query;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcTypeMatcher;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.tech.jdbc.internal.types.TypeMatcher;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;

import java.sql.JDBCType;

/**
 * {@link com.ixdaro.tech.jdbc.internal.types.TypeMatcher} overriding behavior for the
 * Databricks database.
 */
public class DatabricksTypeMatcher extends GenericJdbcTypeMatcher {

	/**
	 * Singleton for {@link DatabricksTypeMatcher}.
	 */
	public static final DatabricksTypeMatcher INSTANCE = new DatabricksTypeMatcher();

	/**
	 * Private so that INSTANCE is the only instance.
	 */
	private DatabricksTypeMatcher() {
		super(DatabricksSqlDialect.ARRAY_TYPE);
	}

	// Overridden in databricks because JDBC driver reports VARCHAR for arrays instead of ARRAY

	@Override
	protected boolean isJsonArray(ExternalFieldDescriptor externalFieldDesc) {
		// Both checks must hold: a VARCHAR column named "ARRAY<INT>" qualifies, while a plain
		// STRING column does not.
		return JDBC_STRING_TYPES.contains(externalFieldDesc.getJdbcType()) && externalFieldDesc.getTypeName()
				.startsWith(DatabricksSqlDialect.ARRAY_TYPE);
	}

	@Override
	protected IFieldType matchScalarType(ExternalFieldDescriptor externalFieldDesc) {
		// Nullability picks NULLABLE_TIMESTAMP or TIMESTAMP; every other JDBC type falls through
		// to the generic scalar inference.
		if (externalFieldDesc.getJdbcType().equals(JDBCType.TIMESTAMP_WITH_TIMEZONE)) {
			// Timestamps reported with a timezone are mapped to the standard timestamp type
			return externalFieldDesc.isNullable()
					? StandardTypes.NULLABLE_TIMESTAMP
					: StandardTypes.TIMESTAMP;
		}
		return TypeMatcher.inferScalarType(externalFieldDesc);
	}

	@Override
	protected IFieldType matchJsonArrayType(
			ExternalFieldDescriptor externalFieldDesc,
			IJdbcConfiguration configuration,
			SqlTableId tableId,
			String vectorName) {
		final String typeName = externalFieldDesc.getTypeName();
		// Strips the "ARRAY<" prefix and the ">" suffix, so "ARRAY<BIGINT>" gives "BIGINT"; the
		// name is assumed to have exactly that shape.
		final String subType = DatabricksSqlDialect.arraySubType(typeName);

		IFieldType discoveredType = switch (subType) {
			case DatabricksSqlDialect.LONG_TYPE -> StandardTypes.LONG_ARRAY;
			case DatabricksSqlDialect.INT_TYPE -> StandardTypes.INT_ARRAY;
			case DatabricksSqlDialect.FLOAT_TYPE -> StandardTypes.FLOAT_ARRAY;
			case DatabricksSqlDialect.DOUBLE_TYPE -> StandardTypes.DOUBLE_ARRAY;
			case DatabricksSqlDialect.STRING_TYPE -> StandardTypes.STRING_ARRAY;
			case DatabricksSqlDialect.BOOLEAN_TYPE -> StandardTypes.BOOLEAN_ARRAY;
			// DATE and TIMESTAMP elements both become OBJECT_ARRAY. Any unlisted element type,
			// such as DECIMAL, leaves discoveredType null, and that null goes to
			// validateArrayType.
			case DatabricksSqlDialect.LOCAL_DATE_TYPE,
					DatabricksSqlDialect.LOCAL_DATE_TIME_TYPE -> StandardTypes.OBJECT_ARRAY;
			default -> null;
		};

		return validateArrayType(discoveredType, externalFieldDesc, tableId, vectorName);
	}

}
