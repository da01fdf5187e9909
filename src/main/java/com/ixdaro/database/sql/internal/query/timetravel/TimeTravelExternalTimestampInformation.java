/*
 * Holds one timestamp per external table together with the monotonic time of the fetch. Each table
 * reference is written with the dialect's timestamp syntax, or plainly when the table has no
 * timestamp.
 */
package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.time.Instant;
import java.util.Map;

import lombok.Value;

/**
 * The timestamp at which each table is read, and when ({@link System#nanoTime()}) they were
 * fetched.
 */
@Value
public class TimeTravelExternalTimestampInformation implements ITimeTravelInformation {

  Map<NamedExternalTable, Instant> timestampPerTable;
  /**
   * Comes from System.nanoTime, so only differences between two such values mean anything; it is
   * not a wall-clock time.
   */
  long nanoTime;

  /** Timestamps fetched now. */
  public TimeTravelExternalTimestampInformation(final Map<NamedExternalTable, Instant> timestampPerTable) {
    this(timestampPerTable, System.nanoTime());
  }

  public TimeTravelExternalTimestampInformation(
      final Map<NamedExternalTable, Instant> timestampPerTable, final long nanoTime) {
    // The map is stored as given, not copied, so changes the caller makes to it later are seen
    // here.
    this.timestampPerTable = timestampPerTable;
    this.nanoTime = nanoTime;
  }

  @Override
  public void appendTable(
      final SqlFragment fragment,
      final ISqlDialect dialect,
      final NamedExternalTable table,
      final String aliasClause) {
    final Instant timestamp = timestampPerTable.get(table);
    // A table missing from the map is read at its current state, under the same alias.
    if (timestamp == null) {
      fragment.append(table.getFqName()).append(aliasClause);
    } else {
      fragment.append(
          dialect.tableNameWithTimestampAndAlias(table.getFqName(), aliasClause, timestamp));
    }
  }
}
