/*
 * Unique index logic for a key made of one int field. The dictionary turns the field value into a
 * position, and an integer array indexed by that position holds the single row for that key.
 * Integer.MAX_VALUE means no row, and a value missing from the dictionary (position -1) gives that
 * result. Lookups take the integer array of the epoch or the transaction as a parameter, so one
 * base serves all versions. The spawn methods make bases that share or replace the dictionary and
 * the mapping.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * {@link AUniqueRecordIndexBase} for a key made of a single field.
 */
public class UnaryUniqueRecordIndexBase
    extends AUniqueRecordIndexBase<Integer>
    implements IMultiVersionTreeRewriting<UnaryUniqueRecordIndexBase> {

  /**
   * Constructor.
   *
   * @param indexId the id of the index
   * @param fieldPosition the position of the field (in the record format) of the key
   * @param mapping the mapping from dictionary positions to rows
   */
  public UnaryUniqueRecordIndexBase(
      long indexId,
      int[] fieldPosition,
      List<String> fieldName,
      IWritableDictionary<Integer> dictionary,
      MultiVersionIntegerArray mapping) {
    super(indexId, fieldPosition, fieldName, dictionary, mapping);
  }

  @Override
  protected int getRow(final IRecordReader recordReader, final IIntegerArray indexData) {
    // Reads the key field straight from the record, then resolves it the same way as a point.
    return getRowFromKeyField(recordReader.readInt(fieldPositions[0]), indexData);
  }

  @Override
  protected int getRow(int[] point, final IIntegerArray indexData) {
    assert point.length == 1;
    return getRowFromKeyField(point[0], indexData);
  }

  @Override
  protected int getRow(final int key, final IIntegerArray indexData) {
    // This overload takes a dictionary position, not a field value; -1 gives Integer.MAX_VALUE
    // instead of reading the array at -1.
    return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
  }

  protected int getRowFromKeyField(int keyFieldValue, IIntegerArray indexData) {
    final int key = getKey(keyFieldValue);
    // Example: a value absent from the dictionary gives key -1 and row Integer.MAX_VALUE, while a
    // value at position 3 gives indexData.getValue(3).
    return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
  }

  @Override
  protected void fetchRow(
      final int[] point, final Supplier<IBitmap> result, final IIntegerArray indexData) {
    final int row = getRow(point, indexData);
    // Integer.MAX_VALUE means no row, so the bitmap is requested and set only when a row exists.
    if (row != Integer.MAX_VALUE) {
      result.get().set(row);
    }
  }

  @Override
  protected int mapValue(final int[] point) {
    return mapValue(point[0]);
  }

  protected int mapValue(int point) {
    // The write path uses map; getKey below uses getPosition, which returns -1 for an unknown
    // value.
    return dictionary.map(point);
  }

  @Override
  protected int getKey(final int[] point) {
    return getKey(point[0]);
  }

  protected int getKey(int point) {
    return dictionary.getPosition(point);
  }

  @Override
  public UnaryUniqueRecordIndexBase spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
    // The mapping spawns its tree first, then this base reports the old-to-new pair; the
    // dictionary object is shared between the two bases.
    MultiVersionIntegerArray newMapping = mapping.spawnMultiVersionTree(baseConsumer);

    final UnaryUniqueRecordIndexBase newBase =
        new UnaryUniqueRecordIndexBase(
            indexId, fieldPositions, fieldNames, dictionary, newMapping);
    baseConsumer.accept(this, newBase);
    return newBase;
  }

  @Override
  public UnaryUniqueRecordIndexBase spawnWithNewDictionary(
      IWritableDictionary<?> newDictionary, BiConsumer<int[], int[]> transformer) {
    IWritableDictionary<Integer> typedNewDictionary = (IWritableDictionary<Integer>) newDictionary;
    // Without a transformer the given dictionary is used as it is. With one, the empty new
    // dictionary is filled from the old values in position order, and the mapping is kept.
    if (null != transformer) {
      RecordIndexUtil.rebuildDictionary(dictionary, typedNewDictionary, transformer);
    }
    return new UnaryUniqueRecordIndexBase(
        indexId, fieldPositions, fieldNames, typedNewDictionary, mapping);
  }
}
