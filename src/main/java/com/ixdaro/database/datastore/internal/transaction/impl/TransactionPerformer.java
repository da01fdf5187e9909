package com.ixdaro.database.datastore.internal.transaction.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.IEditInstructions;
import com.ixdaro.database.datastore.api.transaction.ITransactionExceptionHandler;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.database.datastore.internal.NoTransactionException;
import com.ixdaro.database.datastore.private_.transaction.impl.DelegatingOpenedTransaction;

import java.util.Optional;
import java.util.Properties;

/**
 * Internal utility class to run records edition instructions in a safe manner.
 *
 */
public class TransactionPerformer implements AutoCloseable {

	private final ITransactionManager transactionManager;
	private final ITransactionExceptionHandler exceptionHandler;

	/**
	 * Created only once the transaction has successfully started.
	 * null if transaction did not start.
	 */
	private DelegatingOpenedTransaction openedTransaction = null;

    /** Set after a successful commit. Is used to make the instance immutable after closing. */
    private IDatastoreSchemaTransactionInformation datastoreSchemaTransactionInformation = null;

	/**
	 * Constructor.
	 *
	 * @param transactionManager       the transaction manager which creates and closes transactions
	 * @param exceptionHandler         object responsible for dealing with transaction exceptions during specific transaction steps
	 * @param properties               some properties given to the underlying transaction
	 * @param storeNamesToStartTransaction the names of the stores to start the transaction on
	 */
	public TransactionPerformer(
			final ITransactionManager transactionManager,
			final ITransactionExceptionHandler exceptionHandler,
			final Properties properties,
			final String... storeNamesToStartTransaction) {
		this.transactionManager = transactionManager;
		this.exceptionHandler = exceptionHandler;

		// Starting happens in the constructor. If the start fails, the handler is told and
		// openedTransaction stays null, which turns every later call into a no-op, unless the
		// handler rethrows.
		try {
			this.transactionManager.startTransaction(properties, storeNamesToStartTransaction);
			// The wrapper is only built after the start call returned normally, so a non-null
			// openedTransaction always means a started transaction.
			openedTransaction = new DelegatingOpenedTransaction(transactionManager);
		} catch (DatastoreTransactionException e) {
			exceptionHandler.onStartFailure(e);
		}
	}

	/**
	 * Executes edition instructions by delegating to them.
	 * If the instructions fail with an exception, the transaction is rolled back.
	 *
	 * @param instructions the instructions to execute
	 */
	public void execute(final IEditInstructions instructions) {
		// Does nothing after a failed start or after a rollback, so further instructions never run
		// against a dead transaction.
		if (failedToStartTransaction() || openedTransaction.hasRolledBack()) {
			return;
		}

		try {
			instructions.accept(openedTransaction);
		} catch (DatastoreTransactionException instructionsException) {
			// The transaction was already rolled back when the instructions failed. The exception
			// goes to the rollback-failure hook, and no second rollback is tried.
			if (openedTransaction.hasRolledBack()) {
				// The handler may decide not to rethrow the exception
				exceptionHandler.onRollbackFailure(instructionsException);
			} else {
				rollbackDueToExceptionInInstructions();

				// The handler may decide not to rethrow the exception
				exceptionHandler.onExceptionInInstructions(instructionsException);
			}
		} catch (RuntimeException instructionsException) {
			// Unchecked exceptions bypass the handler. The transaction is rolled back first and
			// then the same exception is rethrown unchanged.
			rollbackDueToExceptionInInstructions();
			throw instructionsException;
		}
	}

	/**
	 * Checks if the transaction failed to start (exception thrown during start).
	 *
	 * @return true when the transaction failed to start.
	 */
	private boolean failedToStartTransaction() {
		// A null openedTransaction is the only record that the start failed.
		return null == openedTransaction;
	}

	/**
	 * Makes a best-effort rollback of the opened transaction.
	 */
	public void rollBack() {
		if (failedToStartTransaction() || openedTransaction.hasRolledBack()) {
			return;
		}

		// Commit information is only set by a successful commit in close(), so a rollback after
		// that is rejected.
		if (null != datastoreSchemaTransactionInformation) {
			throw new IllegalStateException("The transaction was already closed, and cannot be rolled back.");
		}

		try {
			openedTransaction.rollback();
		} catch (NoTransactionException e) {
            /* Ignored: there is no transaction left to roll back. */
		} catch (DatastoreTransactionException exception) {
			// The handler may not rethrow the exception
			exceptionHandler.onRollbackFailure(exception);
		}
	}

	/**
	 * Makes a best-effort rollback of the opened transaction.
	 */
	private void rollbackDueToExceptionInInstructions() {
		try {
			openedTransaction.rollback();
		} catch (NoTransactionException e) {
            /* Ignored: there is no transaction left to roll back. */
		} catch (DatastoreTransactionException e) {
			// The handler may not rethrow the exception
			exceptionHandler.onRollbackFailure(e);
		}
	}

	/**
	 * Commits the transaction and closes the underlying resources.
	 * Does nothing if the transaction failed to start, has already been committed or has been rolled back.
	 * <p>
	 * If the underlying transaction has not written anything, the changes will be rolled back instead.
	 * </p>
	 */
    @Override
	public void close() {
		// close() can be called more than once. It returns early after a failed start or a
		// rollback, and after a successful commit it returns at the next check.
		if (failedToStartTransaction() || openedTransaction.hasRolledBack()) {
            return;
        }

		if (null != datastoreSchemaTransactionInformation) {
			return;
		}

		// A commit is only attempted when something was written. An untouched transaction is
		// rolled back instead, so no commit information is produced.
		if (openedTransaction.hasWrittenSomething()) {
			try {
                datastoreSchemaTransactionInformation = transactionManager.commitTransaction();
            } catch (DatastoreTransactionException e) {
				// The handler may not rethrow the exception
				exceptionHandler.onCommitFailure(e);
			}
        } else {
        	// Nothing was done during this transaction, we can gently close it
            try {
                openedTransaction.rollback();
			} catch (DatastoreTransactionException e) {
				exceptionHandler.onRollbackFailure(e);
			}
        }
	}

	/**
	 * Getter for the datastore information after running the transaction.
	 *
	 * @return the information
	 */
	public IDatastoreSchemaTransactionInformation getTransactionInformation() {
		// Stays null until close() commits successfully. A failed start, a rollback, an empty
		// transaction or a commit failure swallowed by the handler all leave it null.
		return datastoreSchemaTransactionInformation;
	}

	/**
	 * Commits the transaction, calling the
	 * {@link ITransactionManager#commitTransaction()} method.
	 *
	 * @return an optional {@link IDatastoreSchemaTransactionInformation}
	 */
	public Optional<IDatastoreSchemaTransactionInformation> commitTransaction() {
		// Goes through close(), so the returned Optional is empty in every case where close() did
		// not commit.
		this.close();
		final IDatastoreSchemaTransactionInformation information = this.getTransactionInformation();
		return Optional.ofNullable(information);
	}

	/**
	 * Tries to commit the underlying transaction.
	 * This call shortcuts the behavior of {@link #close()}.
	 * <p>
	 * Meant to be used in the context of a try with resource to force the commit of the transaction when the content of the <code>try</code> succeeded.
	 * </p>
	 *
	 * @throws IllegalStateException if the transaction was already committed or rolled back.
	 */
	public void forceCommit() {
		// This check comes first, so a second forceCommit after a commit fails even when the
		// transaction never reports a rollback.
		if (null != datastoreSchemaTransactionInformation) {
			throw new IllegalStateException("The transaction was already committed.");
		}

		// After a failed start this returns silently instead of throwing.
		if (null != openedTransaction) {

			if (openedTransaction.hasRolledBack()) {
				throw new IllegalStateException("The transaction was already rolled back.");
			}

			openedTransaction.forceCommit();

		}
	}
}
