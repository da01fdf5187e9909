package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.mvcc.internal.ITransaction;

/**
 * An interface common to all {@link IMultiVersionRecordIndex record indexes} transactions.
 *
 */
public interface IRecordIndexTransaction extends ITransaction {

	/**
	 * De-indexes all rows.
	 */
	void deindexAll();
}
