package net.evrerel.client.api.statement;

import java.sql.SQLException;

/** STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): the statement extension that sets per-statement parameters such as {@code QUERY_TAG}. */
public interface SnowflakeStatement {

  void setParameter(String name, Object value) throws SQLException;
}
