package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.IStoreMessageChannelFactory;
import com.ixdaro.source.common.api.ITuplePublisher;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class that links an {@link ISource} to a datastore by creating a
 * {@link IStoreMessageChannel} for each store of the datastore and then invoking the {@link
 * ISource#listen} method.
 *
 * <p>The purpose of this class it to automate as much as possible the start/commit of the
 * transaction related to each publication.
 */
public final class Listen<I, E> {

  /**
   * The factory creating a channel for each topic.
   */
  private final IStoreMessageChannelFactory<I, E> channelFactory;

  /** The mapping from topic to store. */
  private final Map<String, String> mapping;

  /** The mapping from topic to tuple publisher. */
  private final Map<String, ITuplePublisher<I>> tupleMapping;

  /**
   * Constructor.
   *
   * @param channelFactory the way to create a new channel for each store
   */
  public Listen(IStoreMessageChannelFactory<I, E> channelFactory) {
    // Every table name becomes both the topic and its store.
    this(channelFactory, defaultMapping(channelFactory.getSchemaDescription().getTableNames()), null);
  }

  /**
   * Constructor.
   *
   * @param channelFactory the way to create a new channel for each store
   * @param storeNames if not null, the list of stores to be sent. Otherwise, all stores are sent to
   */
  public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Collection<String> storeNames) {
    // A null storeNames means all table names.
    this(channelFactory, defaultMapping(storeNames != null ? storeNames : channelFactory.getSchemaDescription().getTableNames()), null);
  }

  /**
   * Constructor.
   *
   * @param channelFactory the way to create a new channel for each store
   * @param storeNames if not null, the list of stores to be sent. Otherwise, all stores are sent to
   * @param tupleMapping the topic to tuple-publisher mapping
   */
  public Listen(
      IStoreMessageChannelFactory<I, E> channelFactory,
      Collection<String> storeNames,
      Map<String, ITuplePublisher<I>> tupleMapping) {
    this(channelFactory, defaultMapping(storeNames != null ? storeNames : channelFactory.getSchemaDescription().getTableNames()), tupleMapping);
  }

  /**
   * Constructor.
   *
   * @param channelFactory the way to create a new channel for each store
   * @param mapping the mapping from incoming topics to stores into which to dispatch incoming messages
   */
  public Listen(IStoreMessageChannelFactory<I, E> channelFactory, Map<String, String> mapping) {
    this(channelFactory, mapping, null);
  }

  /**
   * Constructor.
   *
   * <p>Allows per-topic overriding publication properties.
   *
   * @param channelFactory the channel factory
   * @param mapping the mapping from incoming topics to stores into which to dispatch incoming messages
   * @param tupleMapping the topic to tuple-publisher mapping
   */
  public Listen(
      IStoreMessageChannelFactory<I, E> channelFactory,
      Map<String, String> mapping,
      Map<String, ITuplePublisher<I>> tupleMapping) {
    this.channelFactory = channelFactory;
    // The mapping is kept as given and read only when listen() runs.
    this.mapping = mapping;
    this.tupleMapping = tupleMapping;
  }

  /**
   * Constructs a map containing one to one identical mappings of all store names.
   *
   * @param storeNames the stores to link
   * @return a map from store names to themselves
   */
  private static Map<String, String> defaultMapping(final Collection<String> storeNames) {
    // A LinkedHashMap keeps the input order, so channels are registered with the source in that
    // order.
    final Map<String, String> mapping = new LinkedHashMap<>(storeNames.size());
    for (final String storeName : storeNames) {
      mapping.put(storeName, storeName);
    }

    return mapping;
  }

  /**
   * For each topic, creates a corresponding store-linked channel and registers it in the source.
   *
   * @param source the source
   */
  public void listen(ISource<I, E> source) {
    // Every publisher is wrapped in an AutoCommitTuplePublisher, so each publication commits its
    // own transaction. This differs from Fetch, which uses one transaction per fetch.
    for (Map.Entry<String, String> link : mapping.entrySet()) {
      String topic = link.getKey();
      String storeName = link.getValue();
      var channel = channelFactory.createChannel(topic, storeName);

      // A null entry is treated as no entry, so the default publisher is used.
      if (tupleMapping == null || tupleMapping.get(topic) == null) {
        // Creates the publisher that will convert the message into tuple and trigger transaction
        // events
        TuplePublisher<I> tuplePublisher =
            new TuplePublisher<>(channelFactory.getDatastore(), storeName);
        ITuplePublisher<I> autoCommitTuplePublisher=
            new AutoCommitTuplePublisher<>(tuplePublisher);

        channel.withPublisher(autoCommitTuplePublisher);
      } else {
        ITuplePublisher<I> tuplePublisher = tupleMapping.get(topic);
        // A custom publisher exposes no transaction manager, so the factory's writer provides one.
        // Each transaction then locks that publisher's target stores.
        ITransactionManager tm = channelFactory
                  .getTransactionalWriter()
                  .asTransactionManager();
        ITuplePublisher<I> autoCommitTuplePublisher=
            new AutoCommitTuplePublisher<>(tuplePublisher, tm);
        channel.withPublisher(autoCommitTuplePublisher);
      }
      // Set the channel to be handled by the source
      source.listen(channel);
    }
  }
}
