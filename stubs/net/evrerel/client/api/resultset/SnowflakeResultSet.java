package net.evrerel.client.api.resultset;

import java.sql.SQLException;
import java.util.List;

/** STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): the result set extension that names the query and splits its rows. */
public interface SnowflakeResultSet {

  String getQueryID() throws SQLException;

  /**
   * Splits the rows not read yet into parts of at most {@code maxSizeInRows} rows.
   *
   * @param maxSizeInRows the most rows a part holds
   */
  List<SnowflakeResultSetSerializable> getResultSetSerializables(long maxSizeInRows) throws SQLException;
}
