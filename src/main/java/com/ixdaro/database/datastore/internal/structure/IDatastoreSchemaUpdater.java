package com.ixdaro.database.datastore.internal.structure;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescriptionBuilder;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IPartitioningUpdater;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

/**
 * Updater of a datastore schema.
 */
public interface IDatastoreSchemaUpdater
    extends IDatabaseSchemaUpdater, IPartitioningUpdater, ILocalSchemaUpdater {

  /**
   * Get the current schema of this structure.
   *
   * @return the schema updated until now
   */
  IDatastoreSchemaDescription getCurrentSchema();

  /**
   * Add a new store to the structure.
   *
   * @param storeDescription Store to add
   */
  void addStore(IStoreDescription storeDescription);

  /**
   * Add a new store to the structure, built from a fresh {@link IStoreDescriptionBuilder}.
   *
   * @param initializer function used to initialize the store
   *
   * @see IStoreDescriptionBuilder
   */
  default void addStore(Function<IStoreDescriptionBuilder, IStoreDescription> initializer) {
    // Each call creates a new builder, so no two stores ever share one. The initializer must
    // finish the builder and return the description, which is then added as it is.
    addStore(initializer.apply(StoreDescription.builder()));
  }

  /**
   * Add a new field to a store.
   *
   * @param storeName the store to add the field to
   * @param fieldDescription the description of the field to be added
   */
  void addField(String storeName, IFieldDescription fieldDescription);

  /**
   * Procedure used to initialize a new field added to the local store.
   *
   * @see IDatastoreSchemaUpdater#addField(String, IFieldDescription, ISelection,
   *      IInitializeFieldProcedure)
   */
  interface IInitializeFieldProcedure extends Serializable {

    /** Default priority used to order initializers. */
    int PRIORITY = 1_000;

    /**
     * Initialize this initializer.
     * <p>
     * The default implementation does nothing.
     *
     * @param selectionFormat The format of records that will be passed to {@link #execute}
     *        procedure.
     */
    default void init(IRecordFormat selectionFormat) {
      // Do nothing by default
    }

    /**
     * Execute this procedure on a store record to compute a value for the newly added field.
     *
     * @param reader access to the fields of the selection
     * @param writer writer of the newly created field
     */
    void execute(IArrayReader reader, ICellWriter writer);

  }

  /**
   * Add a new field to a store and initialize its value on a selection of records.
   *
   * @param storeName the store to add the field to
   * @param fieldDescription the description of the field to be added
   * @param selection Select only a subset of records of the target store
   * @param procedure Procedure used to determine the value of the field for each record of the
   *        selection
   */
  void addField(String storeName, IFieldDescription fieldDescription,
      ISelection selection, IInitializeFieldProcedure procedure);

  /**
   * Changes a default value of a field
   *
   * @param storeField The updated field
   * @param newDefaultValue The new default value to replace the old one
   */
  @Override
  void changeDefaultValue(StoreField storeField, Object newDefaultValue);

  /**
   * Changes the field type
   *
   * @param storeField The updated field
   * @param newFieldType The new type to replace the old one
   * @param mode The mode to transform current data
   */
  void changeFieldType(StoreField storeField, String newFieldType,
      ICellFunction mode);

  /**
   * Add a new secondary index to a store.
   *
   * @param store the store to add the secondary index to
   * @param fields the fields composing the index
   */
  void addSecondaryIndex(String store, Collection<String> fields);

  /**
   * Add a new secondary index to the store.
   *
   * @param store the store to add the secondary index to
   * @param fields the fields composing the index
   */
  default void addSecondaryIndex(String store, String... fields) {
    // Set.of rejects duplicate or null field names with an exception. Its iteration order is
    // unspecified, so the order of the arguments is not kept in the index definition. Passing no
    // fields sends an empty set through.
    addSecondaryIndex(store, Set.of(fields));
  }

  /**
   * Add a new join to this datastore structure.
   *
   * @param reference A reference mapping a field of a given store to a key field of a another
   *        store.
   */
  void addJoin(final IReferenceDescription reference);

  /**
   * Change the partitioning of a store.
   *
   * @param store The store to change.
   * @param newPartitioning The new partitioning of the store.
   */
  void changePartitioning(final String store, final IPartitioningDescription newPartitioning);

  /**
   * Remove partitioning from a given store
   *
   * @param store The store from which the partitioning will be removed.
   */
  void removePartitioning(final String store);

  /**
   * Rebuild dictionaries of a given store.
   *
   * @param store The store of the fields to rebuild dictionaries.
   * @param fields The fields to rebuild dictionaries.
   */
  void rebuildFieldDictionary(final String store, final Collection<String> fields);

  /**
   * Rebuild all dictionaries of a given store.
   *
   * @param store The store from which dictionaries will be rebuilt.
   */
  void rebuildAllFieldDictionaries(final String store);

  /**
   * Rebuild an index for a combination of fields.
   *
   * @param store The store of the index.
   * @param indexFields The fields of the index.
   */
  void rebuildIndex(final String store, final Set<String> indexFields);
}
