/*
 * Runs compiled record queries against one datastore schema version, relying on QueryRunner for
 * execution and on the schema for the epoch and the query metadata.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.IQueryManager;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.plan.IQueryPlanner;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.ICursor;

/**
 * Class implementing the logic to execute a query (to return the list of matching records) on the
 * datastore at a given {@link IEpoch}.
 */
public class QueryManager extends QueryRunner implements IQueryManager {

  public QueryManager(IDatastoreSchemaVersion schema) {
    super(schema);
  }

  @Override
  public IEpoch getEpoch() {
    return schema.getEpoch();
  }

  @Override
  public IDictionaryProvider getResultDictionaries(final IRecordQuery query) {
    // Each call creates a new provider that resolves a result field's dictionary on request by
    // finding the field at that index among the query's selected fields.
    return new QueryDictionaryProvider(query, schema.getQueryMetadata());
  }

  @Override
  public ICursor execute(final ICompiledQuery query) {
    // Runs the query with no dynamic parameters and returns the cursor that QueryRunner's run
    // produces.
    return forQuery(query).withoutParameters().run();
  }

  @Override
  public IQueryManager withQueryPlanner(IQueryPlanner queryPlanner) {
    // The planner is stored by QueryRunner; this override only returns this manager as an
    // IQueryManager so calls can be chained.
    super.withQueryPlanner(queryPlanner);
    return this;
  }
}
