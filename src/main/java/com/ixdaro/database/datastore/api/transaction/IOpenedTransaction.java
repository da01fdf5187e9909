package com.ixdaro.database.datastore.api.transaction;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.selection.ISelection;

/**
 * Edit queries on an opened transaction.
 */
public interface IOpenedTransaction extends ITransactionalWriter {

  /**
   * Remove the tuples that match the {@link ICondition} in the given store. If the condition can be
   * evaluated, it allows to perform a more selective and efficient deletion.
   *
   * <p><b>Note:</b> The tuples in the transaction are taken into account in the selection, which is
   * not the case in {@link ITransactionManager#removeWhere(String, ICondition)}.
   *
   * <p><b>Note2:</b> This operation will be buffered and will execute later.
   *
   * @param storeName The name of the store to delete tuples from.
   * @param condition The condition that describes the subset of tuples to be removed.
   * @throws DatastoreTransactionException if the deletion fails.
   */
  void removeWhere(String storeName, ICondition condition) throws DatastoreTransactionException;

  /**
   * Truncate the content of a given store.
   *
   * <p><b>Note:</b> This operation will be buffered and will execute later.
   *
   * @param storeName The name of the table to remove elements from.
   * @throws DatastoreTransactionException if the deletion fails.
   */
  default void truncate(final String storeName) throws DatastoreTransactionException {
    // Truncation is a removeWhere with the always-true condition. It is buffered like any removal
    // and also drops tuples added earlier in this transaction. Overriding removeWhere changes
    // truncate as well.
    removeWhere(storeName, BaseConditions.TRUE);
  }

  /**
   * Update the tuples that match the {@link ICondition} according to an {@link
   * ITransactionManager.IUpdateWhereProcedure}.
   *
   * <p>The selection can be to improve performance
   *
   * <p><b>Note:</b> This operation will be buffered and will execute later.
   *
   * @param selection The selection
   * @param condition The condition
   * @param procedure The procedure to apply to the matching data
   * @throws DatastoreTransactionException if the update fails.
   */
  void updateWhere(
      ISelection selection,
      ICondition condition,
      ITransactionManager.IUpdateWhereProcedure procedure)
      throws DatastoreTransactionException;

  /**
   * Rollback the current transaction. This results in the cancelation of the associated queries and
   * all changes it induced.
   *
   * @throws DatastoreTransactionException if the rollback fails.
   */
  void rollback() throws DatastoreTransactionException;

  /** Force the commit of the current transaction if it is not already ended. */
  void forceCommit();

  /**
   * Gets the query runner attached to this transaction.
   *
   * @return The query runner
   */
  IQueryRunner getQueryRunner();
}
