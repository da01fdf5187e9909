package com.ixdaro.database.datastore.api.transaction;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Interface to be implemented to be notified when transactions start, end or are rolled back.
 */
public interface ITransactionListener {

  /**
   * Method called when a transaction is started.
   *
   * @param threadId the id of the thread in which the transaction has been started.
   * @param transactionInformation the informations of the newly opened transaction.
   */
  void transactionStarted(long threadId, ITransactionInformation transactionInformation);

  /**
   * Method called when a transaction is committed.
   *
   * @param threadId the id of the thread in which the transaction has been committed.
   * @param epoch the new epoch created by the commit.
   */
  void transactionCommitted(long threadId, IEpoch epoch);

  /**
   * Method called when a transaction is rolled back.
   *
   * @param threadId the id of the thread in which the transaction has been rolled back.
   */
  void transactionRolledBack(long threadId);
}
