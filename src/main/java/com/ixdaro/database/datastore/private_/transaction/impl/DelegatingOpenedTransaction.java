package com.ixdaro.database.datastore.private_.transaction.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.IOpenedTransaction;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.NoTransactionException;

import java.util.Collection;

/**
 * A simple implementation of {@link IOpenedTransaction} which allows it to delegate to an {@link
 * ITransactionManager}.
 */
public class DelegatingOpenedTransaction implements IOpenedTransaction {

	private final ITransactionManager transactionManager;
	private boolean rolledback;
	private boolean wrote;

	/**
	 * Constructor.
	 *
	 * @param txManager the transaction manager to delegate to.
	 */
	public DelegatingOpenedTransaction(final ITransactionManager txManager) {
		this.transactionManager = txManager;
		this.rolledback = false;
		this.wrote = false;
	}

	/**
	 * Check if this transaction has been rolled back.
	 *
	 * @return {@code true} if this transaction has been rolled back, {@code false} otherwise.
	 */
	public boolean hasRolledBack() {
		return this.rolledback;
	}

	/**
	 * Check if there has been any change made in the datastore during the transaction.
	 *
	 * @return {@code true} if there has been any change made in the datastore during the transaction,
	 *     {@code false} otherwise.
	 */
	public boolean hasWrittenSomething() {
		return this.wrote;
	}

	@Override
	public void rollback() throws DatastoreTransactionException {
		// Rollback is idempotent: later calls return without reaching the transaction manager.
		if (this.rolledback) {
			// We already rolled back this transaction.
			return;
		}
		// Else, rollback transaction
		try {
			// The flag is set before delegating. If rollbackTransaction throws
			// DatastoreTransactionException, the transaction still counts as rolled back and a
			// retry does nothing.
			this.rolledback = true;
			// A NoTransactionException means nothing was open. It is swallowed, and the flag stays
			// true.
			this.transactionManager.rollbackTransaction();
		} catch (final NoTransactionException e) {
			// No transaction to rollback.
		}
	}

	@Override
	public void removeWhere(final String storeName, final ICondition condition)
			throws DatastoreTransactionException {
		// The write flag is set before delegating, here and in the other write methods, so a call
		// that throws still counts as a write.
		this.wrote = true;
		this.transactionManager.removeWhere(storeName, condition);
	}

	@Override
	public void updateWhere(
			final ISelection selection,
			final ICondition condition,
			final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure)
			throws DatastoreTransactionException {
		this.wrote = true;
		this.transactionManager.updateWhere(selection, condition, updateWhereProcedure);
	}

	@Override
	public void forceCommit() {
		// No data changes here. hasWrittenSomething simply returns true afterwards.
		this.wrote = true;
	}

	@Override
	public IQueryRunner getQueryRunner() {
		// Reads through the query runner and schema description leave the write flag unchanged.
		return this.transactionManager.getQueryRunner();
	}

	@Override
	public IDatastoreSchemaDescription getSchemaDescription() {
		return this.transactionManager.getSchemaDescription();
	}

	@Override
	public void addAll(final String storeName, final Collection<Object[]> tuples)
			throws NoTransactionException, NullPointerException, IllegalArgumentException {
		this.wrote = true;
		this.transactionManager.addAll(storeName, tuples);
	}

	@Override
	public void removeAll(final String storeName, final Collection<Object[]> keys)
			throws DatastoreTransactionException, NullPointerException, IllegalArgumentException,
			NoTransactionException {
		this.wrote = true;
		this.transactionManager.removeAll(storeName, keys);
	}

	@Override
	public ITransactionManager asTransactionManager() throws UnsupportedOperationException {
		// This always throws, so this wrapper exposes only the operations above.
		throw new UnsupportedOperationException("This simple representation of an open transaction cannot "
				+ "be converted to a full-fledged transaction manager. You can have a full-fledged transaction"
				+ " manager via a call to IDatastore.getTransactionManager()."
		);
	}
}
