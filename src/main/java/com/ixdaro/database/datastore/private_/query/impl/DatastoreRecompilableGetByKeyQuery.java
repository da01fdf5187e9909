/*
 * Pairs a prepared get-by-key query with the schema version it was compiled for, and recompiles it
 * when the query manager's schema version moves on. Every accessor, including the key-field
 * dictionaries and the table name, reads from the currently held compiled query. A caller
 * therefore sees the new compilation after `recompile` has swapped it in.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IRecompilableGetByKeyQuery;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Implementation of {@link IRecompilableGetByKeyQuery}. */
@AllArgsConstructor
@Getter
public class DatastoreRecompilableGetByKeyQuery implements IRecompilableGetByKeyQuery {
  private int schemaVersionOfCompilation;
  private DatastorePreparedGetByKeyQuery schemaSpecificCompiledQuery;

  /**
   * Synchronized so that two threads which both see a stale version cannot interleave their
   * updates of the query and the version.
   */
  @Override
  public synchronized void recompile(IInternalQueryManager queryManager) {
    if (schemaVersionOfCompilation != queryManager.getSchemaVersion()) {
      // The manager must be a QueryManagerAdapter; any other implementation throws
      // ClassCastException here, but only when the versions differ.
      schemaSpecificCompiledQuery =
          ((QueryManagerAdapter) queryManager).recompile(schemaSpecificCompiledQuery);
      // The version is stored only after recompile returns, so if recompiling throws, the old
      // query and version stay and the next call tries again.
      schemaVersionOfCompilation = queryManager.getSchemaVersion();
    }
  }

  // Delegates to the query compiled for the current schema version.

  @Override
  public GetByKeyQuery getUnderlyingQuery() {
    return getSchemaSpecificCompiledQuery().getUnderlyingQuery();
  }

  @Override
  public List<String> getParameterNames() {
    return getSchemaSpecificCompiledQuery().getParameterNames();
  }

  @Override
  public IQueryResultFormat getQueryResultFormat() {
    return getSchemaSpecificCompiledQuery().getQueryResultFormat();
  }

  @Override
  public IDictionaryProvider getKeyFieldsDictionaries() {
    return getSchemaSpecificCompiledQuery().getKeyFieldsDictionaries();
  }

  public CompiledGetByKey getCompiledQuery() {
    return getSchemaSpecificCompiledQuery().getCompiledQuery();
  }

  @Override
  public String getTableName() {
    return getSchemaSpecificCompiledQuery().getTableName();
  }
}
