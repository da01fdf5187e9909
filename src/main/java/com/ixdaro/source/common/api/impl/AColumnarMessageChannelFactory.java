package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.IIndexedColumnCalculator;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of all {@link IMessageChannelFactory} that produces columnar data.
 *
 * <p>It provides storage for the mapping of columns used by the source to build the columnar data.
 *
 * @param <I> The type of message identifies produced by the source.
 * @param <O> The type of object produced by the source.
 */
public abstract class AColumnarMessageChannelFactory<I, O>
    extends AMessageChannelFactory<I, O> {

  //================================================================================================
  //
  // FIELD
  //
  //================================================================================================

  /**
   * The source provided columns mapping
   */
  protected Map<TopicStore, TObjectIntMap<String>> sourceColumnsMap;

  //================================================================================================
  //
  // CTOR
  //
  //================================================================================================

  /**
   * Simplest ctor available.
   */
  protected AColumnarMessageChannelFactory(final ISource<I, O> source,
      final IDatastore datastore) {
    super(source, datastore);
    // Concurrent map so mappings can be registered while translators are built on other threads.
    // Like any ConcurrentHashMap it rejects null keys and values.
    this.sourceColumnsMap = new ConcurrentHashMap<>();
  }


  //================================================================================================
  //
  // IMPLEMENTATIONS
  //
  //================================================================================================

  @Override
  protected Map<String, IColumnCalculator<O>> buildOverridingColumnCalculators(TopicStore topicStore) {
    // This is a fresh mutable map on each call, because buildColumnCalculators removes entries
    // from it. A shared map would lose its calculators after the first build.
    final Map<String, IColumnCalculator<O>> overridingColumnsMap = new HashMap<>();
    final List<IColumnCalculator<O>> overridingColumns = this.calculatedColumns.get(topicStore);
    final TObjectIntMap<String> sourceColumnsMapping = getSourceColumnMapping(topicStore);
    if (overridingColumns != null && !overridingColumns.isEmpty()) {
      for (final IColumnCalculator<O> overrideColumn : overridingColumns) {
        // This mutates the calculator instance held in calculatedColumns, so the resolved index
        // persists across builds. It only acts while the position is negative, so running it again
        // when the translator is rebuilt changes nothing.
        setOverriddenColumnCalculatorIndex(sourceColumnsMapping, overrideColumn);
        overridingColumnsMap.put(overrideColumn.getColumnName(), overrideColumn);
      }
    }
    return overridingColumnsMap;
  }


  @Override
  protected List<IColumnCalculator<O>> buildColumnCalculators(
      final TopicStore topicStore,
      final Map<String, IColumnCalculator<O>> overridingColumns) {

    final IStoreDescription storeDescription = getSchemaDescription().getTable(topicStore.getStore());
    final int columnCount = storeDescription.getFields().size();
    final List<IColumnCalculator<O>> columnCalculators = new ArrayList<>(columnCount);
    final TObjectIntMap<String> sourceColumns = getSourceColumnMapping(topicStore);

    for (final String columnName : storeDescription.getFieldNames()) {
      // The entry is removed so that, after the loop, only calculators whose name matches no store
      // field remain in the map.
      IColumnCalculator<O> createdColumn = overridingColumns.remove(columnName);

      if (createdColumn == null) {
        // Mapping keys are source names, so the store field name is formatted before lookup. -1 is
        // the no-entry value of every mapping built here.
        final int sourcePosition = sourceColumns.get(formatColumnName(columnName));
        if (sourcePosition == -1) {
          // A field the source does not provide still gets a calculator, keeping the list aligned
          // with the store fields.
          createdColumn = new EmptyCalculator<>(columnName);
        } else {
          createdColumn = getDefaultColumnCalculator(topicStore, columnName, sourcePosition);
        }
      }

      // The first columnCount entries are in store field order, so entry i fills field i.
      columnCalculators.add(createdColumn);
    }

    // Define columns that are not related to any column in the datastore
    columnCalculators.addAll(overridingColumns.values());

    return columnCalculators;
  }

  protected void setOverriddenColumnCalculatorIndex(
      final TObjectIntMap<String> sourceColumnsMapping,
      final IColumnCalculator<O> overrideColumn) {

    // If the column calculator uses an index, find it and feed it in
    if (overrideColumn instanceof IIndexedColumnCalculator
        && ((IIndexedColumnCalculator) overrideColumn).getSourcePosition() < 0) {
      // Unlike default columns, an explicitly declared indexed column that the source lacks is an
      // error rather than an empty column.
      final int sourcePosition = sourceColumnsMapping.get(
          formatColumnName(overrideColumn.getColumnName()));
      if (sourcePosition == -1) {
        throw new IllegalArgumentException(
            "Cannot find '" + formatColumnName(overrideColumn.getColumnName())
                + "' in the columns declared by the source: " + sourceColumnsMapping);
      }

      ((IIndexedColumnCalculator) overrideColumn).setSourcePosition(sourcePosition);
    }
  }


  //================================================================================================
  //
  // ABSTRACT METHODS
  //
  //================================================================================================

  /**
   * Gets the default column calculator for the column <code>columnName</code> of the translator to
   * build for <code>topicStore</code>, which is obtained from the <code>sourcePosition</code> in
   * the topic.
   *
   * @param topicStore the {@link TopicStore} for which an {@link ITranslator} is being built.
   * @param columnName the name of the column calculated by the returned
   * {@link IColumnCalculator}.
   * @param sourcePosition the position of the column in the source topic.
   * @return the column calculator that will fill the column <code>columnName</code> of the
   * translator for <code>topicStore</code>.
   */
  abstract protected IColumnCalculator<O> getDefaultColumnCalculator(
      final TopicStore topicStore,
      final String columnName,
      final int sourcePosition);

  /**
   * Formats the column name to match the name used by the source.
   * <p/>
   * This method can decide to format the datastore field by removing a prefix, changing the case,
   * or modifying it in any way.
   *
   * @param columnName Name of the column to format
   * @return Formatted column name
   */
  abstract protected String formatColumnName(final String columnName);

  /**
   * Gets the column mapping for a store defined for a source
   *
   * @param topicStore Store concerned
   * @return Mapping between the name of the store and its index in the list of columns provided by
   * the source
   */
  protected TObjectIntMap<String> getSourceColumnMapping(final TopicStore topicStore) {
    // The fallback is not cached. It is rebuilt and the warning logged on every call, which is
    // twice per translator build. Example: fields [id, price, qty] map to id=0, price=1, qty=2.
    TObjectIntMap<String> mapping = this.sourceColumnsMap.get(topicStore);
    // If not found, guess that the mapping is the same
    if (mapping == null) {
      logger.warning(
          "No source column mapping has been defined for topic " + topicStore.getTopic()
              + ". Mapping will be guessed to be the same as what is declared in the datastore"
              + " for store " + topicStore.getStore());
      mapping = getDatastoreColumnMapping(
          topicStore.getStore()); // mapping is the same as in the datastore
    }
    return mapping;
  }

  /**
   * Sets the column mapping for a store defined for a source
   *
   * @param topic Topic of the store for which the mapping is defined
   * @param store Store for which the mapping is defined
   * @param sourceColumnMap Mapping provided by the source for the store concerned
   */
  public void setSourceColumn(final String topic, final String store,
      final Map<String, Integer> sourceColumnMap) {
    // This replaces any earlier mapping for the same topic and store. Translators already cached
    // by getTranslator keep the mapping they were built with. Missing names read as -1.
    this.sourceColumnsMap.put(new TopicStore(topic, store),
        QObjectIntMap.stringIntMaptoTObjectIntMap(sourceColumnMap, -1));
  }

  /**
   * Retrieves the column mapping for a store in the datastore, when no other mapping was set
   *
   * <p>This is used to detect columns that are expected by the datastore but not provided by the
   * source, in order to be filled with {@link EmptyCalculator EmptyCalculators} if there are any.
   *
   * @param store Store concerned
   * @return The column mapping for the store concerned
   */
  protected TObjectIntMap<String> getDatastoreColumnMapping(final String store) {
    final List<String> fieldNames = this.datastore.getCurrentSchema().getTable(store)
        .getFieldNames();
    // Unknown names return -1, the same no-entry value that buildColumnCalculators tests for.
    final TObjectIntMap<String> sourceColumnMap = new QObjectIntMap<>(-1);

    for (int i = 0; i < fieldNames.size(); ++i) {
      sourceColumnMap.put(fieldNames.get(i), i);
    }

    return sourceColumnMap;
  }
}
