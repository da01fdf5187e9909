package com.ixdaro.database.internal.schema;

import java.util.function.Consumer;

/**
 * A transaction changing the schema of a database.
 *
 * @param <U> the updater of the schema
 */
public interface IStructuralSchemaTransaction<U extends IDatabaseSchemaUpdater> extends AutoCloseable {

	/**
	 * @param afterAction called with the result once the transaction is committed
	 * @return this transaction
	 */
	IStructuralSchemaTransaction<U> setPostChangeHook(Consumer<StructuralTransactionResult> afterAction);

	/**
	 * Records a change of the schema in this transaction.
	 *
	 * @param change the change, made through the updater
	 * @return this transaction
	 */
	IStructuralSchemaTransaction<U> updateSchema(Consumer<? super U> change);

	/** Applies the changes. */
	void commit();

	/** Drops the changes. */
	void rollback();

	/** Rolls back unless the transaction was committed or rolled back already. */
	@Override
	void close();
}
