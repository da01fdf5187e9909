/*
 * Secondary index logic for a key made of one int field. The dictionary turns the field value into
 * a position, and that position is the key into a mapping from keys to row bitmaps. Lookups take
 * an IIndex, either a version or a transaction, as a parameter, so one base serves every epoch. A
 * value absent from the dictionary gets position -1 and yields no rows. The spawn methods build
 * new bases that keep or replace the dictionary and the mapping.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.bitmap.internal.IIndex;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * {@link ASecondaryRecordIndexBase} for a key made of a single field.
 */
public class UnarySecondaryRecordIndexBase
    extends ASecondaryRecordIndexBase<Integer>
    implements IMultiVersionTreeRewriting<UnarySecondaryRecordIndexBase> {

  /**
   * Constructor.
   *
   * @param indexId the id of the index
   * @param fieldPosition the field (in the record format) for each part of the key
   * @param fieldName the fields of the key
   * @param mapping the mapping from dictionary positions to rows
   */
  public UnarySecondaryRecordIndexBase(
      long indexId,
      int[] fieldPosition,
      List<String> fieldName,
      IWritableDictionary<Integer> dictionary,
      MultiVersionLazyDeleteLinkedIndex mapping) {
    super(indexId, fieldPosition, fieldName, dictionary, mapping);
  }

  @Override
  protected IBitmap getRows(final IIndex index, int[] point) {
    // The point has one coordinate, the raw field value.
    assert point.length == 1;
    return getRows(index, point[0]);
  }

  protected IBitmap getRows(final IIndex index, int position) {
    int key = dictionary.getPosition(position);
    // -1 means the value is not in the dictionary; null is returned rather than an empty bitmap.
    if (key == -1) {
      return null;
    }
    return index.getValues(key);
  }

  @Override
  protected void fetchRows(final IIndex index, int[] point, Supplier<IClearableBitmap> result) {
    assert point.length == 1;
    final int key = dictionary.getPosition(point[0]);
    // An unknown value leaves the result supplier untouched, so no bitmap is requested.
    if (key != -1) {
      index.fetchValues(key, result);
    }
  }

  @Override
  protected void fetchRows(
      final IIndex index, final List<int[]> points, Supplier<IClearableBitmap> result) {
    final int pointsSize = points.size();
    // Look up the keys in batches of 65536 points
    for (int i = 0; i < pointsSize; i += 65536) {
      // Example: 150000 points give batches of 65536, 65536 and 18928, since min cuts the last
      // batch so that get stays inside the list.
      final int batchSize = Math.min(65536, pointsSize - i);
      final int[] keys = new int[batchSize];
      for (int j = 0; j < batchSize; j++) {
        final int[] point = points.get(i + j);
        assert point.length == 1;
        // Unknown values go into keys as -1, and the whole batch goes to fetchValues without
        // removing them.
        keys[j] = dictionary.getPosition(point[0]);
      }
      index.fetchValues(keys, result);
    }
  }

  @Override
  protected int mapValue(IRecordReader recordReader) {
    // Reads only the first field position, because the key has one field.
    final int keyFieldPosition = getFieldPositions()[0];
    // Indexing uses map, whereas getKey uses getPosition, which returns -1 for a value not in the
    // dictionary.
    return dictionary.map(recordReader.readInt(keyFieldPosition));
  }

  @Override
  protected int getKey(IRecordReader recordReader) {
    final int keyFieldPosition = getFieldPositions()[0];
    return dictionary.getPosition(recordReader.readInt(keyFieldPosition));
  }

  @Override
  public UnarySecondaryRecordIndexBase spawnMultiVersionTree(
      final BiConsumer<Object, Object> baseConsumer) {
    // The new base shares the same dictionary object and gets a newly spawned mapping tree; the
    // mapping reports its own pairs first, then this old-to-new pair goes to baseConsumer.
    final UnarySecondaryRecordIndexBase newBase =
        new UnarySecondaryRecordIndexBase(
            indexId, fieldPositions, fieldNames, dictionary, mapping.spawnMultiVersionTree(baseConsumer));
    baseConsumer.accept(this, newBase);
    return newBase;
  }

  @Override
  public UnarySecondaryRecordIndexBase spawnWithNewDictionary(
      IWritableDictionary<?> newDictionary, BiConsumer<int[], int[]> transformer) {
    IWritableDictionary<Integer> typedNewDictionary = (IWritableDictionary<Integer>) newDictionary;
    // With a null transformer the new dictionary is used as given. Otherwise the old values are
    // read by position from 0 upward, transformed, and mapped into the new dictionary, which must
    // start empty. The mapping is reused unchanged.
    if (null != transformer) {
      RecordIndexUtil.rebuildDictionary(dictionary, typedNewDictionary, transformer);
    }
    return new UnarySecondaryRecordIndexBase(
        indexId, fieldPositions, fieldNames, typedNewDictionary, mapping);
  }
}
