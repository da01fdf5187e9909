package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.IStoreMessageChannelFactory;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class that links an {@link ISource} to a datastore by creating a
 * {@link IStoreMessageChannel} for each store of the datastore and then invoking the {@link
 * ISource#fetch} method.
 *
 * <p>The purpose of this class it to automate as much as possible the start/commit of the
 * transaction related to the channel fetch.
 *
 * @param <I> the message identifier type
 * @param <E> the message type
 */
public final class Fetch<I, E> {

  /** Class logger. */
  private static final Logger LOG = Logger.getLogger(Fetch.class.getName());

  /**
   * This is the source of the transaction manager used for every fetch.
   */
  private final ITransactionalWriter transactionalWriter;

  /** The actual data channels. */
  private final List<? extends IMessageChannel<I, E>> channels;

  /** List of stores to lock on each transaction. */
  private final String[] stores;

  /**
   * Constructor.
   *
   * @param transactionalWriter The transactional writer needed to create transactions.
   * @param channels the data sources to wrap into a composite source and fetch the data from
   */
  public Fetch(ITransactionalWriter transactionalWriter, List<? extends IMessageChannel<I, E>> channels) {
    this(transactionalWriter, channels, null);
  }

  /**
   * Constructor.
   *
   * @param transactionalWriter The transactional writer needed to create transactions.
   * @param channels the data sources to wrap into a composite source and fetch the data from
   * @param stores the stores to lock during each transaction
   */
  public Fetch(ITransactionalWriter transactionalWriter, List<? extends IMessageChannel<I, E>> channels, List<String> stores) {
    this.transactionalWriter = transactionalWriter;
    this.channels = channels;
    // Duplicate store names are dropped, and their order is not kept. A null list stays null and
    // is passed as is when the transaction starts.
    this.stores = stores == null ? null : new HashSet<>(stores).toArray(new String[0]);
  }

  /**
   * Constructs the default map of topic to stores names: a one to one identical mapping of every
   * table name of the schema description obtained from the {@link IStoreMessageChannelFactory}.
   *
   * @param channelFactory the message channel factory
   */
  public Fetch(IStoreMessageChannelFactory<I, E> channelFactory) {
    // Every table name becomes both the topic and its store.
    this(channelFactory, defaultMapping(channelFactory.getSchemaDescription().getTableNames()), null);
  }

  /**
   * Constructs a one to one identical map of topic to stores names: each store is associated with
   * the topic of the same name. Those stores are the given ones if not null or all table names of
   * the schema description obtained from the {@link IStoreMessageChannelFactory}.
   *
   * @param channelFactory the message channel factory
   * @param stores the list of stores where incoming messages will be converted. It can be null, in
   * that case all table names of the schema description are used
   */
  public Fetch(IStoreMessageChannelFactory<I, E> channelFactory, Collection<String> stores) {
    this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaDescription().getTableNames()), null);
  }

  /**
   * Constructs a one-to-one identical map between the topics and their identically-named stores.
   *
   * <p>Allows per-topic overriding publication properties.
   *
   * @param channelFactory the channel factory
   * @param stores the stores to link
   * @param tupleMapping the topic to tuple-publisher mapping
   */
  public Fetch(
      IStoreMessageChannelFactory<I, E> channelFactory,
      Collection<String> stores,
      Map<String, ITuplePublisher<I>> tupleMapping) {
    this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaDescription().getTableNames()), tupleMapping);
  }

  /**
   * Creates one channel per topic of the given mapping, using the topic's tuple publisher when one
   * is given.
   *
   * @param channelFactory the channel factory
   * @param mapping the mapping from topics to stores
   * @param tupleMapping the topic to tuple-publisher mapping
   */
  public Fetch(
      IStoreMessageChannelFactory<I, E> channelFactory,
      Map<String, String> mapping,
      Map<String, ITuplePublisher<I>> tupleMapping) {
    List<IStoreMessageChannel<I, E>> channels = new ArrayList<>();
    // The transaction locks every mapped store plus the target stores of any custom publisher. A
    // publisher that writes to other stores then has those stores locked too.
    Set<String> blockedStores = new HashSet<>(mapping.values());
    for (Map.Entry<String, String> link : mapping.entrySet()) {
      String topic = link.getKey();
      String store = link.getValue();
      var channel = channelFactory.createChannel(topic, store);
      // A null entry is treated as no entry, so the channel keeps the factory's default publisher.
      if (tupleMapping != null && tupleMapping.get(topic) != null) {
        ITuplePublisher<I> tuplePublisher = tupleMapping.get(topic);
        blockedStores.addAll(tuplePublisher.getTargetStores());
        channel.withPublisher(tuplePublisher);
      }
      channels.add(channel);
    }
    this.transactionalWriter = channelFactory.getTransactionalWriter();
    this.channels = channels;
    // One lock set, built from all channels, is used for every fetch transaction.
    this.stores = blockedStores.toArray(new String[0]);
  }

  /**
   * Constructs a default mapping between the topics and their identically-named stores, both names
   * lying in the given {@code names} collection.
   *
   * @param names the collection of stores to link
   * @return a map from store names to themselves
   */
  public static Map<String, String> defaultMapping(final Collection<String> names) {
    // A LinkedHashMap keeps the iteration order of names, so channels are created in that order.
    // Duplicate names collapse into one entry.
    final Map<String, String> mapping = new LinkedHashMap<>(names.size());

    for (final String name : names) {
      mapping.put(name, name);
    }

    return mapping;
  }

  /**
   * Fetches the contents of the source.
   *
   * @param source the source
   * @return information about the created transaction
   */
  public IDatastoreSchemaTransactionInformation fetch(ISource<I, E> source) {
    // Fetches on the master branch.
    return fetch(source, IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * Fetches the contents of the source.
   *
   * @param source the source
   * @param branch the branch where to create the transaction
   * @return information about the created transaction
   */
  public IDatastoreSchemaTransactionInformation fetch(ISource<I, E> source, String branch) {
    return fetch(source, branch, null);
  }

  /**
   * Fetches the contents of the source.
   *
   * @param source the source
   * @param branch the branch where to create the transaction
   * @param parent the parent of the branch where to create the transaction (created from the given
   *     one if it does not already exist). Can be {@code null} if the branch already exist.
   * @return information about the created transaction
   */
  public IDatastoreSchemaTransactionInformation fetch(ISource<I, E> source, String branch, String parent) {
    final ITransactionManager transactionManager = transactionalWriter.asTransactionManager();
    try {
      // The parent may be null when the branch already exists.
      transactionManager.startTransactionFromBranch(branch, parent, stores);
    } catch (final Exception te) {
      final String msg = "An error occurred when starting a new transaction to load into " + channels + ".";
      // Unchecked exceptions are rethrown as they are. Only checked ones are wrapped with the
      // message.
      if (te instanceof RuntimeException re) {
        throw re;
      }
      throw new IxdaRoRuntimeException(msg, te);
    }

    try {
      // Decorated channel publishes the data
      doFetch(source);
    } catch (final Exception e) {
      final String msg = "An error occurred when fetching data into " + channels + ".";

      try {
        // Rolls back so a failed fetch leaves no open transaction. If the rollback fails, the
        // fetch error is only logged, and the rollback failure is what gets thrown.
        transactionManager.rollbackTransaction();
      } catch (final DatastoreTransactionException re) {
        LOG.log(Level.SEVERE, msg, e);

        throw new IxdaRoRuntimeException(
            "Automatic transaction rollback following an error: the transaction rollback has failed.",
            re);
      }

      throw new IxdaRoRuntimeException(msg, e);
    }

    try {
      // A single transaction covers the whole fetch across all channels, and it commits only after
      // the source has finished. A failed commit is not followed by a rollback here.
      return transactionManager.commitTransaction();
    } catch (final Exception te) {
      final String msg = "An error occurred during the commit of a transaction after loading into " + channels + ".";
      if (te instanceof RuntimeException re) {
        throw re;
      }
      throw new IxdaRoRuntimeException(msg, te);
    }
  }

  private void doFetch(ISource<I, E> source) {
    // The source writes into every channel inside the transaction opened by fetch.
    source.fetch(channels);
  }
}
