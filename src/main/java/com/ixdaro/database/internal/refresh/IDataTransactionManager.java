package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * Starts the transactions refreshing the data of an external database.
 *
 * @param <V> the versions of the database
 */
public interface IDataTransactionManager<V extends IInternalDatabaseVersion> {

	/**
	 * @param branch the branch to refresh
	 * @return the open transaction
	 */
	IOpenedTransaction<V> startTransaction(String branch);
}
