package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ISource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link AStoreMessageChannelFactory} using tuples of {@link Object[]} to load
 * data in the datastore.
 *
 * <p>{@link #getDefaultColumnCalculator(String)} determines the default column calculator for the
 * channels.
 *
 * @param <I> the type of object identifier that will be sent in the channels.
 * @param <O> the type of object that will be sent in the channels.
 */
public abstract class ASimpleMessageChannelFactory<I, O> extends AMessageChannelFactory<I, O> {

  //================================================================================================
  //
  // CTORS
  //
  //================================================================================================

  /**
   * Protected ctor that initializes the object source
   */
  protected ASimpleMessageChannelFactory(final ISource<I, O> source,
      final IDatastore datastore) {
    super(source, datastore);
  }

  //================================================================================================
  //
  // METHODS
  //
  //================================================================================================

  /**
   * Gets the overriding column calculators of the topic.
   *
   * @param topicStore the {@link TopicStore} for which the {@link ATranslator} is being built.
   * @return overriding column calculators of the topic.
   */
  @Override
  protected Map<String, IColumnCalculator<O>> buildOverridingColumnCalculators(
      final TopicStore topicStore) {
    // This is a fresh mutable map on each call, because buildColumnCalculators removes entries
    // from it. No source index is resolved here.
    final Map<String, IColumnCalculator<O>> overridingColumnsMap = new HashMap<>();
    final List<IColumnCalculator<O>> overridingColumns = this.calculatedColumns.get(topicStore);
    if (overridingColumns != null && !overridingColumns.isEmpty()) {
      for (final IColumnCalculator<O> overrideColumn : overridingColumns) {
        overridingColumnsMap.put(overrideColumn.getColumnName(), overrideColumn);
      }
    }
    return overridingColumnsMap;
  }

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
   * @see #getDefaultColumnCalculator(String)
   */
  @Override
  protected List<IColumnCalculator<O>> buildColumnCalculators(
      final TopicStore topicStore,
      final Map<String, IColumnCalculator<O>> overridingColumns) {

    final IStoreDescription storeDescription = this.getSchemaDescription()
        .getTable(topicStore.getStore());
    // Capacity covers store fields only. Extra calculators that match no field make the list grow
    // past it.
    final int columnCount = storeDescription.getFields().size();
    final List<IColumnCalculator<O>> columnCalculators = new ArrayList<>(columnCount);

    for (final String columnName : storeDescription.getFieldNames()) {
      // The entry is removed so that, after the loop, only calculators matching no store field
      // remain.
      IColumnCalculator<O> createdColumn = overridingColumns.remove(columnName);

      if (createdColumn == null) {
        // Every store field without an override gets the default. Nothing checks whether the
        // source provides it.
        createdColumn = this.getDefaultColumnCalculator(columnName);
      }

      // Entry i fills store field i for the first columnCount entries. Leftover calculators follow
      // in map order.
      columnCalculators.add(createdColumn);
    }

    // Define columns that are not related to any column in the datastore
    columnCalculators.addAll(overridingColumns.values());

    return columnCalculators;
  }

  /**
   * Gets the default column calculator for the column <code>columnName</code> of the translator to
   * build.
   *
   * @param columnName the name of the column calculated by the returned {@link IColumnCalculator}.
   * @return the column calculator that will fill the column <code>columnName</code> of the
   * translator.
   */
  abstract protected IColumnCalculator<O> getDefaultColumnCalculator(
      final String columnName);

}
