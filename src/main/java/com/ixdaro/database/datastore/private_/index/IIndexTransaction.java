package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.bitmap.internal.IIndex;
import com.ixdaro.tech.mvcc.internal.ITransaction;

/**
 * A transaction containing a write version of a {@link IIndexVersion}.
 *
 */
public interface IIndexTransaction extends IWritableIndex, IIndex, ITransaction {

	/**
	 * Drops the transaction.
	 */
	void drop();

}
