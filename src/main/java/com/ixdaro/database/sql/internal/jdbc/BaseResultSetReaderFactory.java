package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;

/**
 * Creates the reader of the column of a JDBC index.
 */
@FunctionalInterface
public interface BaseResultSetReaderFactory {

  ASingleResultSetReader create(int jdbcIndex);
}
