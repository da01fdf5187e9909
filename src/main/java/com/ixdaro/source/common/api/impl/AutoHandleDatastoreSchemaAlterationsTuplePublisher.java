package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.ITuplePublisher;
import java.util.Collection;
import java.util.List;

/**
 * Publishes into the stores of a datastore, reading the transaction manager and the schema of the
 * datastore at each publication, so that the publications follow the structural changes of the
 * datastore.
 *
 * @param <I> the type of the identifiers of the messages
 */
public class AutoHandleDatastoreSchemaAlterationsTuplePublisher<I> implements ITuplePublisher<I> {

  private final IDatastore datastore;
  private final Collection<String> targetStores;

  /**
   * @param datastore the datastore
   * @param targetStores the stores to write
   */
  public AutoHandleDatastoreSchemaAlterationsTuplePublisher(
      final IDatastore datastore, final Collection<String> targetStores) {
    this.datastore = datastore;
    this.targetStores = targetStores;
  }

  /**
   * @return the current transaction manager of the datastore
   */
  public ITransactionManager getTransactionManager() {
    return this.datastore.getTransactionManager();
  }

  @Override
  public Collection<String> getTargetStores() {
    return this.targetStores;
  }

  @Override
  public void publish(final IStoreMessage<? extends I, ?> message, final List<Object[]> tuples) {
    new TuplePublisher<I>(this.datastore, this.targetStores).publish(message, tuples);
  }
}
