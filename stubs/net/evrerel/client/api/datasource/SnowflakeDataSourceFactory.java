package net.evrerel.client.api.datasource;

/** STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): creates data sources. */
public final class SnowflakeDataSourceFactory {

  private SnowflakeDataSourceFactory() {}

  public static SnowflakeDataSource createDataSource() {
    return new PostgresSnowflakeDataSource();
  }
}
