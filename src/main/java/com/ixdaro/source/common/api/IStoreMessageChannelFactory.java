package com.ixdaro.source.common.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;
import java.util.List;

/**
 * Creates the channels that publish the data of a source into the stores of a datastore.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <E> the type of the elements
 */
public interface IStoreMessageChannelFactory<I, E> {

  /**
   * @return the datastore written by the channels
   */
  IDatastore getDatastore();

  /**
   * @return the current schema of the datastore
   */
  IDatastoreSchemaDescription getSchemaDescription();

  /**
   * @return the writer of the datastore
   */
  ITransactionalWriter getTransactionalWriter();

  /**
   * @param topic the topic of the channel
   * @param store the store written by the channel
   * @return a new channel
   */
  IStoreMessageChannel<I, E> createChannel(String topic, String store);

  /**
   * @param topic the topic of the channel
   * @param store the store of the channel
   * @param publisher the publisher of the channel
   * @return a new channel
   */
  IStoreMessageChannel<I, E> createChannel(String topic, String store, ITuplePublisher<I> publisher);

  /**
   * Sets the calculators of the columns of a store for a topic.
   *
   * @param topic the topic
   * @param store the store
   * @param calculatedColumns the calculators, one per column name
   */
  void setCalculatedColumns(String topic, String store, List<IColumnCalculator<E>> calculatedColumns);
}
