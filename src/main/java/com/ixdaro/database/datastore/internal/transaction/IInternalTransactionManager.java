package com.ixdaro.database.datastore.internal.transaction;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.NoTransactionException;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.Collections;

/**
 * Interface of the transaction manager owned by the datastore.
 * <p>
 * Only internal code should implement this interface.
 */
public interface IInternalTransactionManager extends ITransactionManager {

  default void add(final int storeId, final Object[] values)
      throws NoTransactionException, IllegalArgumentException {
    // A single record is wrapped in a one-element list, so single and batch adds share one path.
    // The list is immutable, so implementations must not modify the collection.
    addAll(storeId, Collections.singletonList(values));
  }

  @Override
  default void addAll(final String storeName, final Collection<Object[]> tuples)
      throws NoTransactionException, NullPointerException, IllegalArgumentException {
    // The store name is resolved to its id first, so the name-based and id-based calls reach the
    // same implementation.
    addAll(getStoreId(storeName), tuples);
  }

  /**
   * Add several records to the current transaction. For single records: see {@link
   * IInternalTransactionManager#add(int, Object[])}.
   *
   * @param storeId The id of the store the tuples are added to.
   * @param tuples The raw data to add.
   *
   * @throws NoTransactionException If there is no active transaction.
   * @throws IllegalArgumentException If the {@code Object[]} conversion failed.
   *
   * @see ITransactionManager#addAll(String, Collection)
   */
  void addAll(int storeId, Collection<Object[]> tuples)
      throws NoTransactionException, IllegalArgumentException;

  /**
   * Add records to a store.
   *
   * @param storeId The id of the store the records are added to.
   * @param records The records to add.
   *
   * @throws NoTransactionException If there is no active transaction.
   */
  void addRecords(int storeId, IRecordBlock<? extends IRecordReader> records)
      throws NoTransactionException, IllegalArgumentException;

  default void remove(final int storeId, final Object[] keys)
      throws DatastoreTransactionException, IllegalArgumentException, NoTransactionException {
    // A single key is wrapped in an immutable one-element list, so single and batch removals share
    // one path.
    removeAll(storeId, Collections.singletonList(keys));
  }

  @Override
  default void removeAll(final String storeName, final Collection<Object[]> keys)
      throws DatastoreTransactionException, NullPointerException, IllegalArgumentException,
      NoTransactionException {
    // The store name is resolved to its id first, so the name-based and id-based removals reach
    // the same implementation.
    removeAll(getStoreId(storeName), keys);
  }

  /**
   * Remove several keys from the current transaction.
   *
   * @param storeId The id of the store to remove records from.
   * @param keys The keys to remove.
   *
   * @throws NoTransactionException If there is no active transaction.
   *
   * @see ITransactionManager#removeAll(String, Collection)
   */
  void removeAll(int storeId, Collection<Object[]> keys) throws DatastoreTransactionException,
      NoTransactionException;

  /**
   * Remove several keys from a store.
   *
   * @param storeId The id of the store to remove records from.
   * @param keys The keys to remove.
   *
   * @throws NoTransactionException If there is no active transaction.
   */
  void removeRecords(int storeId, IRecordBlock<? extends IRecordReader> keys)
      throws DatastoreTransactionException, NoTransactionException;

  /**
   * Start a transaction on the given stores.
   *
   * @param storeIds The ids of the stores involved in the transaction.
   * @return the identifier of the new transaction.
   */
  long startTransaction(int[] storeIds)
      throws DatastoreTransactionException, UnsupportedOperationException;

  /**
   * @param storeName The name of the store.
   * @return the unique {@code int} identifier of the store in this transaction manager.
   */
  int getStoreId(String storeName);

}
