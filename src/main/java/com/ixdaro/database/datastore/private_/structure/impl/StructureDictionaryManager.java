/*
 * Serves the dictionaries of store fields by querying the datastore structure on every call; it
 * keeps no dictionaries of its own. Per-store lookups return one slot per field, with null where a
 * field has no dictionary. Compression walks every store, drops the null slots and repeated
 * dictionaries, and merges the resulting tasks. Memory statistics are built per store from the
 * same field lookups.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IDictionaryManager;
import com.ixdaro.database.internal.schema.DatabaseMemoryStatisticsUtil;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * Implementation of {@link IDictionaryManager} relying on the main {@link IInternalDatastoreStructure datastore structure}.
 *
 */
public class StructureDictionaryManager implements IDictionaryManager {

  /** The main datastore structure. */
  protected final IInternalDatastoreStructure structure;

  /**
   * @param structure The main datastore structure
   */
  public StructureDictionaryManager(final IInternalDatastoreStructure structure) {
    this.structure = structure;
  }

  @Override
  public IWritableDictionary<?> getFieldDictionary(String storeName, String fieldName) {
    // An absent dictionary becomes null rather than an empty Optional, which is why callers filter
    // for nulls.
    return (IWritableDictionary) structure.getFieldDictionary(storeName, fieldName).orElse(null);
  }

  @Override
  public IWritableDictionary<?>[] getDictionaries(String storeName) {
    // The array is aligned with the store's field order, so index i holds the dictionary of field
    // i or null.
    return structure
        .getStoreMetadata(storeName)
        .getFieldNames()
        .stream()
        .map(fieldName -> this.getFieldDictionary(storeName, fieldName))
        .toArray(IWritableDictionary[]::new);
  }

  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    // If no store has a dictionary, this empty task set is returned as is.
    final TasksPerNumaNode toRun = TasksPerNumaNode.empty();
    // Compress all the dictionaries
    structure
        .getStoreNames()
        .stream()
        .flatMap(storeName -> Stream.of(this.getDictionaries(storeName)))
        .filter(Objects::nonNull)
        .distinct()
        .map(dic -> dic.compress(destroyOnly))
        .forEach(toRun::merge);
    return toRun;
  }

  @Override
  public AMemoryStatistic getMemoryStatisticForStore(String storeName) {
    // A null store name fails at once with NullPointerException before any lookup.
    Objects.requireNonNull(storeName);
    final DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();
    structure
        .getStoreMetadata(storeName)
        .getFieldNames()
        .forEach(
            field ->
                structure
                    .getFieldDictionary(storeName, field)
                    .ifPresent(
                        dic ->
                            DatabaseMemoryStatisticsUtil.appendFieldDictionaryStatistics(
                                builder, new StoreField(storeName, field), dic)));
    // Fields without a dictionary add nothing, so a store with none yields a statistic with no
    // field entries.
    return builder.withName("DictionaryManager").withCreatorClasses(this.getClass()).build();
  }
}
