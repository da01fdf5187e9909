package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.internal.StoreMessageChannel;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Interface of objects that are able to register data channels and retrieve them from a label
 * describing the channel.
 *
 * @param <I> The type of message identifiers produced by the source.
 * @param <O> The type of object produced by the source.
 */
public abstract class AMessageChannelFactory<I, O>
    extends AStoreMessageChannelFactory<I, O> {

  //================================================================================================
  //
  // FIELDS
  //
  //================================================================================================

  /**
   * Constant used by the hash maps to indicate that the generated index is unknown
   */
  protected static final int NO_ENTRY_VALUE = -1;

  /**
   * The source that produces data to load in the datastore
   */
  protected final ISource<I, O> source;

  /**
   * The translators associated to each channel key, making the data conversion from source to
   * datastore
   */
  protected final ConcurrentMap<TopicStore, ITranslator<O, Object[], O>> translators;

  /**
   * The column calculators associated to each topic that will produce each column in the datastore
   * from data provided by the source.
   */
  protected Map<TopicStore, List<IColumnCalculator<O>>> calculatedColumns;

  //================================================================================================
  //
  // CTOR
  //
  //================================================================================================

  /**
   * Protected ctor that initializes the object source.
   */
  protected AMessageChannelFactory(final ISource<I, O> source,
      final IDatastore datastore) {

    super(datastore);

    this.source = source;
    this.translators = new ConcurrentHashMap<>();
    // Both maps are concurrent because channels and calculated columns may be registered from
    // different threads.
    this.calculatedColumns = new ConcurrentHashMap<>();
  }

  //================================================================================================
  //
  // IMPLEMENTATIONS
  //
  //================================================================================================

  public IStoreMessageChannel<I, O> createChannel(final String store) {
    // The topic defaults to the store name.
    return this.createChannel(store, store);
  }

  @Override
  public IStoreMessageChannel<I, O> createChannel(final String topic, final String store) {
    // The default publisher writes straight into the given store of this factory's datastore.
    return this.createChannel(topic, store, new TuplePublisher(this.datastore, store));
  }


  @Override
  public IStoreMessageChannel<I, O> createChannel(
      final String topic,
      final String store,
      final ITuplePublisher<I> publisher) {
    // null means no calculators are passed here, so whatever setCalculatedColumns already
    // registered for this topic and store applies.
    return this.createChannel(topic, store, publisher, null);
  }

  /**
   * {@inheritDoc}
   */
  public IStoreMessageChannel<I, O> createChannel(
      final String topic,
      final String store,
      final ITuplePublisher<I> publisher,
      final List<IColumnCalculator<O>> columnCalculators) {
    // Set the given calculated columns in case they do not exist yet.
    // Note that this method can still be called later to override them.
    if (columnCalculators != null && !columnCalculators.isEmpty()) {
      // This only affects the channel if no translator is cached yet for this topic and store.
      // getTranslator returns an existing one unchanged.
      this.setCalculatedColumns(topic, store, columnCalculators);
    }
    // Every call creates a new channel, but all channels for the same topic and store share one
    // translator.
    return new StoreMessageChannel<>(topic, this.getTranslator(topic, store), publisher);
  }

  protected ITranslator<O, Object[], O> buildTranslator(final TopicStore topicStore) {
    // Overrides are built first and passed in. buildColumnCalculators consumes them as it matches
    // store fields.
    final List<IColumnCalculator<O>> columnCalculators = this.createColumnCalculators(topicStore);
    return this.createTranslator(columnCalculators);
  }

  /**
   * Builds the list of column calculators that the translators will apply to populate the tuples.
   *
   * @param topicStore the {@link TopicStore} for which the {@link ATranslator} is being created.
   * @return the list of built columns calculators.
   */
  protected List<IColumnCalculator<O>> createColumnCalculators(final TopicStore topicStore) {
    // Pass overridden columns
    return buildColumnCalculators(
        topicStore, buildOverridingColumnCalculators(topicStore));
  }

  /**
   * Creates an {@link ITranslator} with the given <code>columnCalculators</code>.
   *
   * @param columnCalculators the list of column calculators to use.
   * @return the translator.
   */
  abstract protected ITranslator<O, Object[], O> createTranslator(
      final List<IColumnCalculator<O>> columnCalculators);

  /**
   * Gets the overriding column calculators of the topic.
   *
   * @param topicStore the {@link TopicStore} for which the {@link ATranslator} is being built.
   * @return overriding column calculators of the topic.
   */
  abstract protected Map<String, IColumnCalculator<O>> buildOverridingColumnCalculators(
      final TopicStore topicStore);

  /**
   * Gets all the column calculators required to populate the datastore.
   * <p/>
   * This basically lists the columns in the datastore and gathers the column calculators that were
   * provided by the user. Any column that couldn't be found in the provided column calculators is
   * populated with default column calculators provided by each channel implementation.
   *
   * @param topicStore the {@link TopicStore} for which the {@link ATranslator} is being built.
   * @param overridingColumns the overriding column calculators of the topic.
   * @return List of column calculators, ordered as the columns in the datastore.
   * @see #getDefaultColumnCalculator
   */
  abstract protected List<IColumnCalculator<O>> buildColumnCalculators(
      final TopicStore topicStore,
      final Map<String, IColumnCalculator<O>> overridingColumns);

  /**
   * Gets the translator of the object returned by the source, associated to the key of the channel.
   *
   * @param topic The topic concerned
   * @param store The store concerned
   * @return The translator associated to the key of the channel.
   */
  public ITranslator<O, Object[], O> getTranslator(final String topic, final String store) {
    final TopicStore topicStore = new TopicStore(topic, store);
    ITranslator<O, Object[], O> translator = this.translators.get(topicStore);

    if (translator != null) {
      return translator;
    }

    // Two threads may both miss the cache and build, so buildTranslator can run more than once per
    // key. Building must tolerate that.
    translator = this.buildTranslator(topicStore);

    final ITranslator<O, Object[], O> previous = this.translators
        .putIfAbsent(topicStore, translator);

    // putIfAbsent keeps the first stored translator. A losing thread discards its own build and
    // returns the winner's.
    return previous == null ? translator : previous;
  }

  /**
   * {@inheritDoc} A column for each store field must be included when a column calculator is
   * defined.
   *
   * @see #setCalculatedColumns(String, List)
   */
  @Override
  public void setCalculatedColumns(
      final String topic,
      final String store,
      final List<IColumnCalculator<O>> calculatedColumns) {
    // The whole list is checked before storing, so a rejected list leaves the previous one in
    // place. A null name is counted like any other name.
    final Set<String> columnNamesSeen = new HashSet<>(calculatedColumns.size());
    for (final IColumnCalculator<O> cc : calculatedColumns) {
      if (!columnNamesSeen.add(cc.getColumnName())) {
        throw new IxdaRoRuntimeException(
            "Detected two column calculators that have the same column name " + cc.getColumnName()
                + " in the calculated column list for topic " + topic
                + " and store " + store
        );
      }
    }
    // The list is stored as given, not copied, and replaces any earlier list for this topic and
    // store.
    this.calculatedColumns.put(new TopicStore(topic, store), calculatedColumns);
  }

  public void setCalculatedColumns(
      final String store,
      final List<IColumnCalculator<O>> calculatedColumns) {
    // The topic defaults to the store name.
    this.setCalculatedColumns(store, store, calculatedColumns);
  }
}
