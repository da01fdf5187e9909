/*
 * Joins the generic database transaction information with per-store transaction statistics into
 * one datastore-specific type.
 */
package com.ixdaro.database.datastore.api.transaction.stats;

import com.ixdaro.database.api.schema.IDatabaseTransactionInformation;

public interface IDatastoreSchemaTransactionInformation
		extends IDatabaseTransactionInformation, IDatastoreTransactionStatistics {

}
