/*
 * Exposes a result set's session field to code outside its package, returning it unchanged.
 */
package net.snowflake.client.internal.api.implementation.resultset;

import net.snowflake.client.internal.core.SFBaseSession;
import net.snowflake.client.internal.jdbc.SnowflakeResultSetV1;

public class SnowflakeSessionUtil {

  private SnowflakeSessionUtil() {}

  public static SFBaseSession getBaseSession(SnowflakeResultSetV1 resultSet) {
    return resultSet.session;
  }
}
