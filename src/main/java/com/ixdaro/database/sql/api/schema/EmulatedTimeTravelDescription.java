package com.ixdaro.database.sql.api.schema;

import java.util.Map;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Describes emulated time travel: each listed table has a version column whose values only grow.
 * When a version of the database is created, the greatest value of that column is read for each
 * table, and the queries on that version only see the rows whose version is lower or equal.
 */
@Value
@Builder(toBuilder = true)
public class EmulatedTimeTravelDescription {

  /** Version column of each table, by table name. */
  @Singular Map<String, String> versionFields;

  /**
   * Version given to a table that holds no rows; its class is the class of the versions.
   */
  @Builder.Default Object emptyTableVersion = 0L;

  /**
   * @return the version column of the table, or {@code null} if the table has no time travel
   */
  public String getVersionField(final String tableName) {
    return versionFields.get(tableName);
  }
}
