package net.evrerel.client.internal.jdbc;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): a timestamp that keeps the time zone it was read in. */
public class SnowflakeTimestampWithTimezone extends Timestamp {

  private static final long serialVersionUID = 1L;

  private final ZoneId zone;

  public SnowflakeTimestampWithTimezone(Timestamp timestamp, ZoneId zone) {
    super(timestamp.getTime());
    setNanos(timestamp.getNanos());
    this.zone = zone;
  }

  public ZonedDateTime toZonedDateTime() {
    return toInstant().atZone(zone);
  }
}
