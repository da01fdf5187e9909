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
 * Base for {@link CompositeUniqueRecordIndex}.
 * <p>
 * Get and Fetch operations compute a key to search for in the index by retrieving the field values
 * from the record and/or point.
 */
public class CompositeUniqueRecordIndexBase
    extends AUniqueRecordIndexBase<int[]>
    implements IMultiVersionTreeRewriting<CompositeUniqueRecordIndexBase> {

  /**
   * Constructor.
   *
   * @param indexId        The id of the index
   * @param fieldPositions Actual positions of the fields on which this index iterates, ordered as
   *                       defined by the structure of the payload of the datastore.
   * @param fieldNames     Name of the fields on which this index iterates, ordered as defined by the
   *                       schema.
   * @param dictionary     The dictionary that maps the fields to unique values
   * @param mapping        The actual tree mapping the values to the rows
   */
  public CompositeUniqueRecordIndexBase(
      final long indexId,
      final int[] fieldPositions,
      final List<String> fieldNames,
      final IWritableDictionary<int[]> dictionary,
      final MultiVersionIntegerArray mapping) {
    super(indexId, fieldPositions, fieldNames, dictionary, mapping);
  }

  @Override
  protected int getRow(final IRecordReader recordReader, final IIntegerArray data) {
    // The record's indexed fields are copied in fieldPositions order, then looked up the same way
    // as a point.
    return this.getRow(RecordIndexUtil.createBuffer(recordReader, this.fieldPositions), data);
  }

  @Override
  protected int getRow(final int[] point, final IIntegerArray data) {
    final int key = this.getKey(point);
    // Integer.MAX_VALUE is the "not found" row when the point is unknown to the dictionary.
    return key == -1 ? Integer.MAX_VALUE : data.getValue(key);
  }

  @Override
  protected int getRow(int key, IIntegerArray data) {
    // A key of -1 also yields Integer.MAX_VALUE. Any other key returns the stored value unchecked.
    return key == -1 ? Integer.MAX_VALUE : data.getValue(key);
  }

  @Override
  protected void fetchRow(
      final int[] point,
      final Supplier<IBitmap> result,
      final IIntegerArray data) {
    final int row = this.getRow(point, data);
    // A bit is set only when a row was found. Otherwise the supplier is not called, so no bitmap
    // is allocated.
    if (row != Integer.MAX_VALUE) {
      result.get().set(row);
    }
  }

  @Override
  protected int mapValue(int[] point) {
    return this.dictionary.map(point);
  }

  @Override
  protected int getKey(final int[] point) {
    return this.dictionary.getPosition(point);
  }

  @Override
  public CompositeUniqueRecordIndexBase spawnMultiVersionTree(
      final BiConsumer<Object, Object> baseConsumer) {
    // The mapping is spawned first so the new base can be built on it. The dictionary stays
    // shared.
    final MultiVersionIntegerArray newMapping = this.mapping.spawnMultiVersionTree(baseConsumer);

    final CompositeUniqueRecordIndexBase newBase = new CompositeUniqueRecordIndexBase(
        this.indexId,
        this.fieldPositions,
        this.fieldNames,
        this.dictionary,
        newMapping);

    baseConsumer.accept(this, newBase);

    return newBase;
  }

  @Override
  public CompositeUniqueRecordIndexBase spawnWithNewDictionary(
      final IWritableDictionary<?> newDictionary,
      final BiConsumer<int[], int[]> transformer) {
    @SuppressWarnings("unchecked")
    final IWritableDictionary<int[]> typedNewDic = (IWritableDictionary<int[]>) newDictionary;
    // Entries are copied into the new dictionary only when a transformer is given. The mapping
    // below is kept as is.
    if (null != transformer) {
      RecordIndexUtil.rebuildDictionary(
          this.dictionary,
          typedNewDic,
          this.fieldPositions.length,
          transformer);
    }
    return new CompositeUniqueRecordIndexBase(
        this.indexId,
        this.fieldPositions,
        this.fieldNames,
        typedNewDic,
        this.mapping);
  }
}
