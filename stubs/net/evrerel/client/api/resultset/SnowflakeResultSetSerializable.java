package net.evrerel.client.api.resultset;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/** STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): one serializable part of a result. */
public interface SnowflakeResultSetSerializable extends Serializable {

  long getRowCount() throws SQLException;

  long getCompressedDataSizeInBytes() throws SQLException;

  long getUncompressedDataSizeInBytes() throws SQLException;

  /** @return the rows of this part, read from the start */
  ResultSet getResultSet(ResultSetRetrieveConfig config) throws SQLException;

  /** Where a part is fetched from: the server URL and the proxy settings of the session; the in-memory parts here need neither. */
  final class ResultSetRetrieveConfig {

    private ResultSetRetrieveConfig() {}

    public static final class Builder {

      public static Builder newInstance() {
        return new Builder();
      }

      public Builder setSfFullURL(String sfFullURL) {
        return this;
      }

      public Builder setProxyProperties(Properties proxyProperties) {
        return this;
      }

      public ResultSetRetrieveConfig build() {
        return new ResultSetRetrieveConfig();
      }
    }
  }
}
