package com.ixdaro.database.internal.schema;

import java.util.function.Consumer;

/**
 * Starts the structural (schema) transactions of a database.
 *
 * @param <U> the updater of the schema
 */
public interface IStructuralSchemaTransactionManager<U extends IDatabaseSchemaUpdater> {

	/** @return a new transaction, committed when closed */
	IStructuralSchemaTransaction<U> startStructureUpdate();

	/**
	 * @param autoCommit whether the transaction commits when it is closed
	 * @return a new transaction
	 */
	IStructuralSchemaTransaction<U> startStructureUpdate(boolean autoCommit);

	/**
	 * Runs one change of the schema in its own transaction and commits it.
	 *
	 * @param change the change
	 */
	default void updateSchema(final Consumer<? super U> change) {
		// Closing after the commit does nothing; closing after a failure rolls back.
		try (IStructuralSchemaTransaction<U> transaction = startStructureUpdate(false)) {
			transaction.updateSchema(change);
			transaction.commit();
		}
	}
}
