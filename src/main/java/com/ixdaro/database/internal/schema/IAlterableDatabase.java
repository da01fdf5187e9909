package com.ixdaro.database.internal.schema;

/**
 * A database whose schema can change.
 */
public interface IAlterableDatabase extends IInternalDatabase {

	/** @return the manager of the structural (schema) transactions */
	IStructuralSchemaTransactionManager<? extends IDatabaseSchemaUpdater> schemaTransactionManager();

	/** @return the latest version of the master branch */
	IInternalDatabaseVersion getMasterHead();
}
