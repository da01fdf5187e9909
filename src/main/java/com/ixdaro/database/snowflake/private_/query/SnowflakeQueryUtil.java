package com.ixdaro.database.snowflake.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryComputer;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

import java.util.Map;

public class SnowflakeQueryUtil {

  private SnowflakeQueryUtil() {
    // Util class
  }

  /**
   * Serializes query tags.
   *
   * @param tags Map of query tags to serialize
   * @return serialized query tags or empty string if the serialization fails
   */
  public static String sanitizeQueryTags(final Map<String, String> tags) {
    // The tags are serialized to a single JSON string by the Jackson serializer.
    try {
      return JacksonSerializer.serialize(tags);
    } catch (final SerializerException e) {
      DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(java.util.logging.Level.INFO, "Failed to serialize query tags", e);
      // A serialization failure is only logged, so callers always get a string and the query still
      // runs.
      return "";
    }
  }

  /**
   * Computes a query to run on snowflake.
   *
   * @param version Version of the database on which to run the query
   * @param apiQuery Query to compute
   * @return Query to run on snowflake
   */
  public static ComputedQueryWithPositionalParameters compute(
          final JdbcDataVersion version, final UnifiedApiQuery apiQuery) {
    final ISqlFlavor sqlFlavor = version.getConfiguration().getSqlFlavor();
    final JdbcQueryComputer computer =
            JdbcQueryComputer.createComputer(sqlFlavor, version, apiQuery);
    try {
      // The cast is inside the try, so a computer that returns another result type is wrapped like
      // any other failure. The message then includes the query.
      return computer.compute();
    } catch (final Exception e) {
      throw new IxdaRoRuntimeException("Failed to compute query: " + apiQuery, e);
    }
  }
}
