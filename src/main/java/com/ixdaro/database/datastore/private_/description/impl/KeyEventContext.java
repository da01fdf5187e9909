/*
 * Exposes, for key event handling, a store's name, key field positions and field names, all read
 * from the store metadata on each call, plus the partition id and dictionary provider given at
 * construction.
 */
package com.ixdaro.database.datastore.private_.description.impl;

import com.ixdaro.database.datastore.api.description.IKeyEventContext;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Implementation of {@link IKeyEventContext} used for key event processing.
 *
 */
@RequiredArgsConstructor
public class KeyEventContext implements IKeyEventContext {

  /**
   * Lombok generates the constructor from the final fields in declaration order: metadata,
   * partition id, then dictionary provider.
   */
  private final IStoreMetadata storeMetadata;
  @Getter
  private final int partitionId;
  @Getter
  private final IDictionaryProvider dictionaryProvider;

  @Override
  public String getStoreName() {
    return storeMetadata.getName();
  }

  @Override
  public int[] getKeyFields() {
    return this.storeMetadata.getStoreFormat().getKeyFields();
  }

  @Override
  public String getFieldName(final int fieldPosition) {
    final IRecordFormat recordFormat = this.storeMetadata.getStoreFormat().getRecordFormat();
    return recordFormat.getFieldName(fieldPosition);
  }
}
