/*
 * Prepared query that keeps its compilation schema version and can recompile itself through a
 * query manager.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedQuery;

public interface IRecompilableQuery extends IPreparedQuery {

	int getSchemaVersionOfCompilation();

	IPreparedQuery getSchemaSpecificCompiledQuery();

	void recompile(IInternalQueryManager queryManager);
}
