/*
 * Presents a database version that has not been published yet, pairing an underlying version with
 * a schema version number. Query runner, epoch, schema, query manager and per-table memory
 * statistics are read straight from the underlying version, so both answer alike for those calls.
 * Marking and unmarking are refused with an exception instead.
 */
package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Version not published yet. */
@RequiredArgsConstructor
public class UnpublishedVersion<V extends IInternalDatabaseVersion>
    implements IInternalDatabaseVersion {

  /**
   * Version whose data, epoch and schema this wrapper reports, exposed through a generated getter.
   */
  @Getter
  private final V underlying;

  /**
   * Schema version number kept beside the underlying version; no method here reads it.
   */
  @Getter
  private final int schemaVersion;

  @Override
  public IInternalQueryRunner getQueryRunner() {
    return this.underlying.getQueryRunner();
  }

  @Override
  public IEpoch getEpoch() {
    return this.underlying.getEpoch();
  }

  @Override
  public IDatabaseSchema getDatabaseSchema() {
    return this.underlying.getDatabaseSchema();
  }

  @Override
  public IInternalQueryManager getQueryManager() {
    return this.underlying.getQueryManager();
  }

  @Override
  public void mark() {
    // Throws every time, so a caller cannot mark or unmark this wrapper the way it can a published
    // version.
    throw new IxdaRoRuntimeException("Unpublished version may not be marked");
  }

  @Override
  public void unmark() {
    throw new IxdaRoRuntimeException("Unpublished version may not be unmarked");
  }

  @Override
  public AMemoryStatistic getMemoryStatisticsForTable(final String tableName) {
    return this.underlying.getMemoryStatisticsForTable(tableName);
  }
}
