package com.ixdaro.database.datastore.internal.structure;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IPartitionContentFactory;
import com.ixdaro.database.datastore.private_.impl.StoreInternals;
import com.ixdaro.database.datastore.private_.structure.graph.IndexKey;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Internal {@link IDatastoreStructure} that depends on the store's internal system.
 * <p>
 * Only internal code should implement this interface.
 */
public interface IInternalDatastoreStructure extends IDatastoreStructure {

  /**
   * The return type is narrowed so that internal callers get the internal updater, with freeze and
   * buildPlan, without a cast.
   */
  @Override
  IInternalDatastoreSchemaUpdater edit();

  /**
   * The number of stores in this structure.
   *
   * @return The number of stored stores.
   */
  int getStoreCount();

  /**
   * Get the greatest id among all stored stores.
   *
   * @return the max id as a number.
   */
  OptionalInt getMaxStoreId();

  /**
   * Return the dictionary associated with a field.
   *
   * @param store The store name.
   * @param field The field name.
   *
   * @return A dictionary if it exists else nothing.
   */
  Optional<IWritableDictionary<?>> getFieldDictionary(String store, String field);

  /**
   * Get the identifier of a specific store.
   *
   * @param store The store name.
   *
   * @return The ID of the given store.
   */
  int getStoreId(String store);

  /**
   * Create a metadata with static properties about this datastore.
   *
   * @return The metadata container.
   */
  IDatastoreSchemaMetadata createSchemaMetadata();

  /**
   * Retrieve the internal metadata associated to a given store.
   *
   * @param store The store.
   *
   * @return The metadata container.
   */
  IStoreMetadata getStoreMetadata(String store);

  /**
   * Returns the store internal object.
   *
   * @param store The store name.
   *
   * @return The StoreInternals associated with the given store.
   */
  StoreInternals getStoreInternals(String store);

  /**
   * Retrieve the internal metadata associated to a reference of the given source store.
   *
   * @param store The name of the store that possesses the reference.
   * @param joinType The name of the reference.
   *
   * @return The metadata container.
   */
  IReferenceMetadata getReferenceMetadata(String store, String joinType);

  /**
   * Fetch all the internal metadata associated to the references of the given source store.
   *
   * @param store The source store name.
   *
   * @return All metadata for each reference of the store.
   */
  List<IReferenceMetadata> getReferenceMetadatas(String store);

  /**
   * Retrieve the allocation settings of the chunks of a given store.
   *
   * @param store The store to retrieve allocation settings of.
   *
   * @return The allocation settings of the given store.
   */
  IAllocationSettings[] getAllocationSettings(String store);

  /**
   * Fetch all indexes for a given store.
   *
   * @param store The store the index must belong to.
   * @param indexType The type the index must have.
   *
   * @return All the indexes with the given type on the given store.
   */
  Set<IndexKey> getIndexes(String store, IndexType indexType);

  /**
   * Fetch all indexes which are based on a given field.
   *
   * @param storeField The store field to check.
   * @param indexType The type the index must have.
   *
   * @return All the indexes on the given field of a given type.
   */
  default Set<IndexKey> getIndexesOnField(StoreField storeField,
      IndexType indexType) {
    // Any index whose field list contains the field matches, wherever the field sits in that list.
    // A field used by several indexes yields several keys, and a field used by none yields an
    // empty set. The result cannot be modified.
    return getIndexes(storeField.getStore(), indexType).stream()
        .filter(key -> key.getFields().contains(storeField.getName()))
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Get the type of the index owning a given field.
   *
   * @param store The store that owns the field.
   * @param field The field to get the type of its owner index.
   *
   * @return The index type of the owner index, if any.
   */
  Optional<IndexType> getOwnerIndexType(String store, String field);

  /**
   * Retrieve the {@link IPartitionContentFactory factory} for a given dictionary of a field.
   *
   * @param store The store name.
   * @param field The field of the dictionary.
   *
   * @return The registered factory.
   */
  IPartitionContentFactory<IWritableDictionary<?>> getTargetDictionaryFactory(String store,
      String field);

  /**
   * Retrieve the partitioning of a given store.
   *
   * @param store The store to retrieve the partitioning of.
   *
   * @return The partitioning of the given store.
   */
  IPartitioning getPartitioning(String store);

  /**
   * Retrieve the NUMA selector of a given store.
   *
   * @param store The store to retrieve the NUMA selector of.
   *
   * @return The NUMA selector of the given store.
   */
  INumaNodeSelector getNumaSelector(String store);

  /**
   * Retrieve the identifier of this datastore.
   *
   * @return The DatabaseId.
   */
  DatabaseId getDatastoreId();

  /** Type of index that can be found inside a datastore. */
  enum IndexType {
    /**
     * Unique index: each tuple of values for the fields of this index references at most one
     * record in the associated store.
     */
    UNIQUE(1),
    /**
     * Secondary index: there is no uniqueness constraint in this type of index.
     */
    SECONDARY(0);

    /**
     * Lombok generates getPriority(). A higher value means a more precise index, so UNIQUE (1)
     * ranks above SECONDARY (0).
     */
    @Getter
    final int priority;

    /**
     * Each constant has a fixed priority that cannot change after the enum is initialized.
     */
    IndexType(final int priority) {
      this.priority = priority;
    }

    /**
     * Checks if this type of index is 'more precise' than the one given as parameter, when compared
     * according to the priority.
     *
     * <p><i>See: {@link #priority}</i>
     *
     * @param OtherIndexType Index to be compared to.
     *
     * @return True if this type of index has a higher priority than the one given as parameter,
     *         false otherwise.
     */
    public boolean isMorePrecise(final IndexType OtherIndexType) {
      // The comparison is strict, so a type is never more precise than itself.
      // UNIQUE.isMorePrecise(SECONDARY) is true and the reverse is false. A null argument throws a
      // NullPointerException.
      return this.priority > OtherIndexType.priority;
    }
  }

}
