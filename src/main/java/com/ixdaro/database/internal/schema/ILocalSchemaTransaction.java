package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDatabaseSchema;

/**
 * A structural transaction on the schema of one database, which can show the schema before and
 * after its changes.
 */
public interface ILocalSchemaTransaction {

	/** @return the schema before the transaction */
	IDatabaseSchema getPreviousSchema();

	/** @return the schema with the changes of the transaction */
	IDatabaseSchema getNextSchema();

	/** @return the structural transaction of the local schema */
	IStructuralSchemaTransaction<?> getLocalSchemaTransaction();
}
