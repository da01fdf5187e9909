package com.ixdaro.database.datastore.api.transaction;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.NoTransactionException;

import java.util.Collection;
import java.util.Collections;

/**
 * Defines methods to edit table content on a transactional entity.
 *
 */
public interface ITransactionalWriter {

  /**
   * Retrieves the description of the entity.
   *
   * @return The {@link IDatastoreSchemaDescription} associated to the transactional entity.
   */
  IDatastoreSchemaDescription getSchemaDescription();

  /**
   * Adds a new tuple into a given store.
   *
   * <p><b>Note:</b> This operation will be buffered and will execute later.
   *
   * @param storeName the non-null name of the store that will receive the new data.
   * @param tuple the tuple to add.
   * @throws NoTransactionException if no transaction is open.
   * @throws NullPointerException if the {@code storeName} is not a field of the current schema.
   * @throws IllegalArgumentException if the number of values does not match the record's expected
   *     format or if any value of the core does not match the field type (apart from {@code null}).
   */
  default void add(final String storeName, final Object... tuple)
      throws NoTransactionException, NullPointerException, IllegalArgumentException {
    // The tuple becomes the only element of a one-element list, so add and addAll share one path
    // and overriding addAll changes add. For example, add("s", 1, "x") passes one tuple {1, "x"}.
    // Calling add("s") with no values passes a zero-length tuple, and its check is left to addAll.
    addAll(storeName, Collections.singletonList(tuple));
  }

  /**
   * Adds a set of tuples into a given store.
   *
   * <p><b>Note:</b> This operation will be buffered and will execute later.
   *
   * @param storeName the non-null name of the store that will receive the new data.
   * @param tuples the tuples to add.
   * @throws NoTransactionException if no transaction is open.
   * @throws NullPointerException if the {@code storeName} is not a field of the current schema.
   * @throws IllegalArgumentException if the number of values does not match the record's expected
   *     format or if any value of the core does not match the field type (apart from {@code null}).
   */
  void addAll(final String storeName, final Collection<Object[]> tuples)
      throws NoTransactionException, NullPointerException, IllegalArgumentException;

  /**
   * Removes a tuple from a store if it is present
   *
   * @param storeName the non-null name of the store from which data will be deleted.
   * @param key the value of the primary key of the tuple to delete.
   * @throws NullPointerException if the record's primary key contains a {@code null} element
   * @throws NoTransactionException if no transaction is open.
   * @throws NullPointerException if the {@code storeName} is not a field of the current schema.
   * @throws IllegalArgumentException if the number of values does not match the primary key of the
   *     specified store format or if any value of the primary key does not match the field type
   *     (apart from {@code null}).
   */
  default void remove(final String storeName, final Object... key)
      throws DatastoreTransactionException, IllegalArgumentException, NoTransactionException, NullPointerException {
    // Same pattern for keys. remove("s", 1, "a") passes one composite key {1, "a"}, not two keys,
    // so the values must together match the store's primary key fields.
    removeAll(storeName, Collections.singletonList(key));
  }

  /**
   * Removes a set of tuples from a store if they are present, a shortcut method for repeated calls
   * to {@link #remove(String, Object...)}.
   *
   * @param storeName the non-null name of the store from which data will be deleted.
   * @param keys the set of keys of the tuples to delete.
   * @throws NoTransactionException if no transaction is open.
   * @throws NullPointerException if at least one value for at least one primary key of one of the
   *     records of the collection is {@code null}
   */
  void removeAll(String storeName, Collection<Object[]> keys)
      throws DatastoreTransactionException, NullPointerException, IllegalArgumentException, NoTransactionException;

  /**
   * Casts the object to a {@link com.ixdaro.database.datastore.api.transaction.ITransactionManager}.
   *
   * @return The cast {@link ITransactionManager}
   * @throws UnsupportedOperationException if the object is not a {@link ITransactionManager}
   */
  ITransactionManager asTransactionManager() throws UnsupportedOperationException;
}
