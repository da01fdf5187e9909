package net.evrerel.client.jdbc;

import net.evrerel.client.core.SFBaseSession;

public class SnowflakeSessionUtil {

  private SnowflakeSessionUtil() {}

  public static SFBaseSession getBaseSession(SnowflakeResultSetV1 resultSet) {
    // Returns the result set's own session reference, with no copy and no null check.
    return resultSet.session;
  }
}
