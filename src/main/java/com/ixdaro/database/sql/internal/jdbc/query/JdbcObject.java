package com.ixdaro.database.sql.internal.jdbc.query;

import jakarta.annotation.Nullable;

/**
 * A value bound to a JDBC statement parameter.
 *
 * @param value the value
 * @param sqlType the {@link java.sql.Types} code to bind it with, or {@code null} to let the driver
 *     choose
 */
public record JdbcObject(Object value, @Nullable Integer sqlType) {}
