package com.ixdaro.database.sql.api;

import java.sql.JDBCType;

/**
 * JDBC metadata of an external column, as given to an {@link ICustomJdbcTypeMatcher}.
 *
 * @param jdbcType the JDBC type of the column
 * @param externalTypeName the type name the database reports
 * @param isNullable whether the column accepts nulls
 */
public record ExternalJdbcType(JDBCType jdbcType, String externalTypeName, boolean isNullable) {}
