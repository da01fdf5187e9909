/*
 * Holds an aggregate query prepared for one schema version and rebuilds it through the query
 * manager whenever the manager reports a different version. The delegated getter exposes the
 * current prepared query's methods on this object. Recompile is synchronized, so concurrent
 * callers rebuild at most once per version change.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IRecompilableAggregateQuery;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Delegate;

/**
 * Implementation of an aggregate query that is recompiled when the schema version changes.
 */
@AllArgsConstructor
public class DatastoreRecompilableAggregateQuery implements IRecompilableAggregateQuery {

	@Getter
	private int schemaVersionOfCompilation;
	private DatastorePreparedAggregateQuery schemaSpecificCompiledQuery;

	@Override
	public synchronized void recompile(IInternalQueryManager queryManager) {
		// Example: compiled at version 3 while the manager is at 4, so the query is rebuilt and 4
		// is recorded; a later call at 4 does nothing. The cast requires a QueryManagerAdapter.
		if (this.schemaVersionOfCompilation != queryManager.getSchemaVersion()) {
			this.schemaSpecificCompiledQuery = ((QueryManagerAdapter) queryManager).recompile(this.schemaSpecificCompiledQuery);
			this.schemaVersionOfCompilation = queryManager.getSchemaVersion();
		}
	}

	@Override
	@Delegate
	public DatastorePreparedAggregateQuery getSchemaSpecificCompiledQuery() {
		return this.schemaSpecificCompiledQuery;
	}
}
