/*
 * Internal view of a database, giving its id, its current schema, query manager, version accessor,
 * data streamer and data transaction manager. It also exposes memory statistics per table and per
 * table dictionary. As an AutoCloseable it can be used in try-with-resources.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.List;

/**
 * Interface exposing methods and static data from the database that should only be used internally.
 */
public interface IInternalDatabase extends IInternalMemoryMonitored, AutoCloseable {

  DatabaseId getId();

  IDatabaseSchema getCurrentSchema();

  IInternalQueryManager getQueryManager();

  IVersionAccessor getVersionAccessor();

  IInternalDataStreamer getDataStreamer();

  /** @deprecated database info should be used to access this information */
  @Deprecated(since = "6.0.4", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.1.0",
      rationale = "Introduce Database info to access this information")
  default List<InternalAggregateTable> getAggregateTables() {
    // Default answer is an empty immutable list.
    return List.of();
  }

  IDataTransactionManager<? extends IInternalDatabaseVersion> getDataTransactionManager();

  /**
   * Returns the statistic for one table; DatabaseMemoryStatisticsUtil calls it once per table name
   * of the master head's schema.
   */
  AMemoryStatistic getMemoryStatisticForTable(final String tableName);

  AMemoryStatistic getDictionaryMemoryStatisticForTable(final String tableName);

  /**
   * Redeclared without a throws clause, so callers need not catch the checked Exception of
   * AutoCloseable.close.
   */
  @Override
  void close();
}
