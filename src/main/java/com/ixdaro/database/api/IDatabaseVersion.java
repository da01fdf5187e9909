package com.ixdaro.database.api;

import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.schema.IDatabaseSchema;

/**
 * One version (epoch) of a database, on which queries run.
 */
public interface IDatabaseVersion {

	/** @return the runner of queries on this version */
	IQueryRunner getQueryRunner();

	/** @return the manager building queries for this version */
	IQueryManager getQueryManager();

	/** @return the schema of this version */
	IDatabaseSchema getDatabaseSchema();

	/** @return the id of the epoch of this version */
	long getEpochId();
}
