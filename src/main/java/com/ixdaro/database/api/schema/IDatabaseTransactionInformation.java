package com.ixdaro.database.api.schema;

import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Information about a transaction on a database.
 */
public interface IDatabaseTransactionInformation extends ITransactionInformation {

	/** @return the identifier of the transaction */
	long getId();

	/** @return the time the transaction was created, in milliseconds since the epoch */
	long getCreationTime();

	/** @return the epoch of the transaction */
	IEpoch getEpoch();
}
