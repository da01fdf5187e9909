/*
 * Builds cursors over partition rows that need no condition check: each cursor walks the given row
 * iterator and flattens every row into the result format with the configured flattening
 * instructions. When the caller asks for plain values instead of dictionary codes, the flattening
 * cursor is wrapped in an adapter that decodes them through the selected-field dictionaries.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.query.IRowsIterator;
import com.ixdaro.database.datastore.private_.record.flatten.impl.RecordFlattener;
import com.ixdaro.database.internal.query.DictionarizedToPlainCursorAdapter;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;

/** Cursor factory where there is no condition to match. */
public class NoConditionCursorFactory extends ACursorFactory {

  public NoConditionCursorFactory(
      int[] flatteningInstructions,
      IRecordFormat format,
      IDictionaryProvider selectedFieldDictionaries,
      boolean dictionarized) {
    super(flatteningInstructions, format, selectedFieldDictionaries, dictionarized);
  }

  @Override
  protected ICursor createCursor(
      IDatastoreView datastoreView, String storeName, int partitionId, IRowsIterator rows) {
    // The flattener is built per call because it is bound to the store name and partition id being
    // read.
    final RowListFlattenerCursor baseCursor = new RowListFlattenerCursor(rows, this.format,
        RecordFlattener.forPartition(datastoreView, storeName, partitionId, flatteningInstructions, this.format));
    // The flattened cursor is returned as is only when dictionarized values are wanted.
    if (dictionarized) {
      return baseCursor;
    } else {
      return new DictionarizedToPlainCursorAdapter(
          baseCursor,
          selectedFieldDictionaries
      );
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

}
