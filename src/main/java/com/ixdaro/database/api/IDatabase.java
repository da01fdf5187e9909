package com.ixdaro.database.api;

import com.ixdaro.database.api.query.IDataStreamer;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;

import java.util.Map;

/**
 * A database: its schema, its versions, its queries and its streamed views.
 */
public interface IDatabase {

	/** @return the current schema */
	IDatabaseSchema getCurrentSchema();

	/** @return the manager building queries */
	IQueryManager getQueryManager();

	/** @return the streamer of views */
	IDataStreamer getDataStreamer();

	/** @return the latest version of each branch, by branch name */
	Map<String, IDatabaseVersion> getHeads();

	/**
	 * @param branchName a branch
	 * @return the latest version of the branch
	 */
	IDatabaseVersion getHead(String branchName);

	/**
	 * @param epochId an epoch
	 * @return the version of that epoch
	 * @throws UnknownEpochException when the epoch is unknown or released
	 */
	IDatabaseVersion getVersion(long epochId) throws UnknownEpochException;
}
