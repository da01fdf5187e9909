package com.ixdaro.database.datastore.private_.dictionary.impl;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import java.util.Map;

/**
 * Implementation of {@link ISchemaDictionaryProvider}.
 * <p>
 * This implementation allow the dictionary access by store id and field id.
 *
 */
public class SchemaDictionaryProvider implements ISchemaDictionaryProvider {

  protected final IDatastoreSchemaMetadata metadata;
  /**
   * Maps every store to its dictionaries.
   */
  protected final Map<String, ? extends IDictionaryProvider> dictionariesByStore;
  /**
   * Maps every store id to its dictionaries. Helps avoiding costly map and string hashcode/equals
   * evaluations when scanning data.
   */
  protected final IDictionaryProvider[] dictionariesByStoreId;

  /**
   * Constructor.
   *
   * @param metadata meta data about the schema
   * @param dictionariesByStore the dictionaries, by store name
   */
  public SchemaDictionaryProvider(final IDatastoreSchemaMetadata metadata,
      final Map<String, ? extends IDictionaryProvider> dictionariesByStore) {
    this.metadata = metadata;
    this.dictionariesByStore = dictionariesByStore;

    // The array is indexed directly by store id, so it spans ids 0 to the max id: a max id of 4
    // gives 5 slots. With no stores the max is absent and the array is empty (-1 + 1 = 0).
    final int arraySize = metadata.getMaxStoreId().orElse(-1) + 1;
    this.dictionariesByStoreId = new IDictionaryProvider[arraySize];
    for (String storeName : metadata.getStoreNames()) {
      final int storeId = metadata.getStoreId(storeName);
      // Ids with no store, and stores absent from the map, leave a null slot.
      this.dictionariesByStoreId[storeId] = this.dictionariesByStore.get(storeName);
    }
  }

  @Override
  public IDictionary<Object> getDictionary(final int storeId, final int fieldId) {
    // No bounds or null check: an id beyond the array throws ArrayIndexOutOfBoundsException and a
    // null slot throws NullPointerException. The cast is unchecked.
    return (IDictionary<Object>) this.dictionariesByStoreId[storeId].getDictionary(fieldId);
  }

  @Override
  public IDictionary<Object> getDictionary(final StoreField field) {
    final int fieldIndex = this.metadata.getStoreMetadata(field.getStore()).getStoreFormat()
        .getRecordFormat().getFieldIndex(field.getName());
    return (IDictionary<Object>) getStoreDictionaries(field.getStore()).getDictionary(fieldIndex);
  }

  @Override
  public IDictionaryProvider getStoreDictionaries(final String storeName) {
    // Returns null for a store name absent from the map.
    return this.dictionariesByStore.get(storeName);
  }
}
