/*
 * Holds a prepared distinct query together with the schema version it was compiled against. When
 * the query manager reports a different version, it swaps in a freshly compiled query. Parameter
 * names, result format and the underlying query are all read from whichever compiled query is
 * current, so callers see the latest recompile.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IRecompilableDistinctQuery;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Implementation of {@link IRecompilableDistinctQuery}. */
@AllArgsConstructor
@Getter
public class DatastoreRecompilableDistinctQuery implements IRecompilableDistinctQuery {
  /**
   * Schema version the held query was compiled for; each recompile call compares it with the
   * manager's current version.
   */
  private int schemaVersionOfCompilation;
  private DatastorePreparedDistinctQuery schemaSpecificCompiledQuery;

  @Override
  public synchronized void recompile(IInternalQueryManager queryManager) {
    // Only a mismatch does work: compiled at 3 with the manager at 4, this recompiles and stores
    // 4, and a second call then does nothing.
    if (schemaVersionOfCompilation != queryManager.getSchemaVersion()) {
      schemaSpecificCompiledQuery =
          ((QueryManagerAdapter) queryManager).recompile(schemaSpecificCompiledQuery);
      schemaVersionOfCompilation = queryManager.getSchemaVersion();
    }
  }

  // Delegates to the query compiled for the current schema version.

  @Override
  public List<String> getParameterNames() {
    return getSchemaSpecificCompiledQuery().getParameterNames();
  }

  @Override
  public IQueryResultFormat getQueryResultFormat() {
    return getSchemaSpecificCompiledQuery().getQueryResultFormat();
  }

  public CompiledQuery getCompiledQuery() {
    return getSchemaSpecificCompiledQuery().getCompiledQuery();
  }

  @Override
  public DistinctQuery getUnderlyingQuery() {
    return getSchemaSpecificCompiledQuery().getUnderlyingQuery();
  }
}
