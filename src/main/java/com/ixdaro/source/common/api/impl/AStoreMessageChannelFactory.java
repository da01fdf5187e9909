package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;
import com.ixdaro.source.common.api.IStoreMessageChannelFactory;
import java.util.logging.Logger;
import lombok.Value;

/**
 * Base of the channel factories that publish into the stores of a datastore.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <O> the type of the elements
 */
public abstract class AStoreMessageChannelFactory<I, O> implements IStoreMessageChannelFactory<I, O> {

  /** Logger of the channel factories. */
  protected static final Logger logger = Logger.getLogger(AStoreMessageChannelFactory.class.getName());

  /** The datastore written by the channels. */
  protected final IDatastore datastore;

  /**
   * @param datastore the datastore written by the channels
   */
  protected AStoreMessageChannelFactory(final IDatastore datastore) {
    this.datastore = datastore;
  }

  @Override
  public IDatastore getDatastore() {
    return this.datastore;
  }

  @Override
  public IDatastoreSchemaDescription getSchemaDescription() {
    // Read at each call, so a structural change of the datastore is seen.
    return this.datastore.getCurrentSchema();
  }

  @Override
  public ITransactionalWriter getTransactionalWriter() {
    return this.datastore.getTransactionManager();
  }

  /** The key of a channel: a topic and the store it feeds. */
  @Value
  public static class TopicStore {
    /** The topic. */
    String topic;
    /** The store. */
    String store;
  }
}
