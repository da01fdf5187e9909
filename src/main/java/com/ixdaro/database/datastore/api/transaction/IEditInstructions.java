package com.ixdaro.database.datastore.api.transaction;

/**
 * Defines a set of instructions to be executed on an {@link IOpenedTransaction}.
 *
 * @see ITransactionManager#performInTransaction(IEditInstructions, String...)
 */
@FunctionalInterface
public interface IEditInstructions {

  /**
   * Performs edit instructions on a given transactional entity.
   *
   * @param openedTransaction transactional entity on which edit instruction are performed.
   * @throws DatastoreTransactionException if an error occurred during the instructions.
   */
  void accept(final IOpenedTransaction openedTransaction)
      throws DatastoreTransactionException;
}
