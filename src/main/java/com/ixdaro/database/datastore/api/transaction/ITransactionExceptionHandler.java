package com.ixdaro.database.datastore.api.transaction;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Object that can handle failures during the lifecycle of a transaction.
 */
@FunctionalInterface
public interface ITransactionExceptionHandler {

  /**
   * Process exceptions thrown while starting the transaction.
   *
   * <p>This implementation rethrows an {@link IxdaRoRuntimeException} with the caught {@link
   * DatastoreTransactionException}.
   *
   * <p>This behaviour can be customized by providing an overriding implementation.
   *
   * @param exception The exception thrown while starting the transaction.
   */
  default void onStartFailure(final DatastoreTransactionException exception) {
    // Turns the checked exception into an unchecked one so the start failure reaches the caller.
    // An override that returns normally swallows the failure.
    throw new IxdaRoRuntimeException("Transaction start failed.", exception);
  }

  /**
   * Process exceptions thrown during the edit instructions.
   *
   * <p>It must rethrow an exception that represents the underlying problem in which the exception
   * thrown by the {@link IEditInstructions} occurred or happen due to implementation specific
   * instructions.
   *
   * <p>This ensure a total control on the exceptions that can escape the method handling the call
   * to {@link ITransactionManager#performInTransaction(IEditInstructions, ITransactionExceptionHandler,
   * String...)}
   *
   * @param exception The exception that was thrown during the instructions.
   */
  void onExceptionInInstructions(DatastoreTransactionException exception);

  /**
   * Process exceptions thrown while rolling back the transaction, in case of an exception in the
   * {@link IEditInstructions}.
   *
   * <p>This implementation rethrows an {@link IxdaRoRuntimeException} with the caught {@link
   * DatastoreTransactionException}.
   *
   * <p>This behaviour can be customized by providing an overriding implementation.
   *
   * @param exception The exception thrown during the rollback.
   */
  default void onRollbackFailure(final DatastoreTransactionException exception) {
    // Only the rollback exception is passed here. The exception raised by the instructions is not
    // part of it, so an override that needs both must get the other elsewhere.
    throw new IxdaRoRuntimeException("Transaction rollback failed.", exception);
  }

  /**
   * Process exceptions thrown while committing the transaction, if no exception occurred in the
   * {@link IEditInstructions}.
   *
   * <p>This implementation rethrows an {@link IxdaRoRuntimeException} with the caught {@link
   * DatastoreTransactionException}.
   *
   * <p>This behaviour can be customized by providing an overriding implementation.
   *
   * @param exception The exception thrown during the commit.
   */
  default void onCommitFailure(final DatastoreTransactionException exception) {
    // An override that returns normally hides the commit failure. Per the performInTransaction
    // contract, the caller then gets an empty Optional instead of an exception.
    throw new IxdaRoRuntimeException("Transaction commit failed.", exception);
  }
}
