/*
 * Keeps a prepared list query and the schema version it was compiled under, and replaces the query
 * with a recompiled one once the query manager's schema version differs. Callers read parameter
 * names, result format, partitioning, NUMA node selector and the internal and compiled forms
 * through the currently held query. The constructor takes the version first, then the prepared
 * query, in field order.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IRecompilableListQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Implementation of {@link IRecompilableListQuery}. */
@AllArgsConstructor
@Getter
public class DatastoreRecompilableListQuery implements IRecompilableListQuery {
  /**
   * Version the held query matches; it is compared with, and updated from, the manager's schema
   * version.
   */
  private int schemaVersionOfCompilation;
  private DatastorePreparedListQuery schemaSpecificCompiledQuery;

  @Override
  public synchronized void recompile(IInternalQueryManager queryManager) {
    // For example, a query built at version 7 is reused as long as the manager still reports 7; a
    // report of 8 recompiles it once and records 8.
    if (schemaVersionOfCompilation != queryManager.getSchemaVersion()) {
      schemaSpecificCompiledQuery =
          ((QueryManagerAdapter) queryManager).recompile(schemaSpecificCompiledQuery);
      // Recording the version after the swap means a failed recompile leaves both fields
      // unchanged.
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

  @Override
  public IPartitioning getPartitioning() {
    return getSchemaSpecificCompiledQuery().getPartitioning();
  }

  @Override
  public INumaNodeSelector getNumaNodeSelector() {
    return getSchemaSpecificCompiledQuery().getNumaNodeSelector();
  }

  /**
   * These two accessors are not interface overrides; they expose the current compilation's
   * internal list form and compiled form.
   */
  public InternalListQuery getInternalListQuery() {
    return getSchemaSpecificCompiledQuery().getInternalListQuery();
  }

  public CompiledQuery getCompiledQuery() {
    return getSchemaSpecificCompiledQuery().getCompiledQuery();
  }

  @Override
  public ListQuery getUnderlyingQuery() {
    return getSchemaSpecificCompiledQuery().getUnderlyingQuery();
  }
}
