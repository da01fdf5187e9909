package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * A transaction refreshing the data of an external database, open until committed or rolled back.
 *
 * @param <V> the versions of the database
 */
public interface IOpenedTransaction<V extends IInternalDatabaseVersion> {

	/** @return the version published by the transaction */
	V commit();

	/** Drops the transaction. */
	void rollback();
}
