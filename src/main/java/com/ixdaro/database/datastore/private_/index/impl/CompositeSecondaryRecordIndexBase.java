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
 * Base for {@link CompositeSecondaryRecordIndex}.
 * <p>
 * Get and Fetch operations compute a key to search for in the index by retrieving the field values
 * from the record and/or point.
 */
public class CompositeSecondaryRecordIndexBase extends ASecondaryRecordIndexBase<int[]>
    implements IMultiVersionTreeRewriting<CompositeSecondaryRecordIndexBase> {

  /**
   * Constructor.
   *
   * @param indexId        The id of the index
   * @param fieldPositions Preformatted field positions
   * @param fieldNames     Names of the fields on which this index iterates
   * @param dictionary     The dictionary that maps the fields to unique values
   * @param mapping        The actual tree mapping the values to the rows
   */
  public CompositeSecondaryRecordIndexBase(
      final long indexId,
      final int[] fieldPositions,
      final List<String> fieldNames,
      final IWritableDictionary<int[]> dictionary,
      final MultiVersionLazyDeleteLinkedIndex mapping) {
    super(indexId, fieldPositions, fieldNames, dictionary, mapping);
  }

  @Override
  protected IBitmap getRows(final IIndex index, final int[] point) {
    // -1 means the point is not in the dictionary. In that case this returns null, not an empty
    // bitmap, so callers must handle null.
    final int key = this.dictionary.getPosition(point);
    if (key == -1) {
      return null;
    }

    return index.getValues(key);
  }

  @Override
  protected void fetchRows(
      final IIndex index,
      final int[] point,
      final Supplier<IClearableBitmap> result) {
    final int key = this.dictionary.getPosition(point);
    // An unknown point leaves the result untouched. The supplier is never called, so no bitmap is
    // created.
    if (key != -1) {
      index.fetchValues(key, result);
    }
  }

  @Override
  protected void fetchRows(
      final IIndex index,
      final List<int[]> points,
      final Supplier<IClearableBitmap> result) {
    // Batching bounds the size of the key array. For example, 150000 points give batches of 65536,
    // 65536 and 18928.
    final int pointsSize = points.size();
    // Keys are looked up and fetched in batches of 65536 points
    for (int i = 0; i < pointsSize; i += 65536) {
      final int batchSize = Math.min(65536, pointsSize - i);
      final int[] keys = new int[batchSize];
      for (int j = 0; j < batchSize; j++) {
        final int[] point = points.get(i + j);
        // Unknown points keep their -1 position and are passed to the index as is.
        keys[j] = this.dictionary.getPosition(point);
      }
      index.fetchValues(keys, result);
    }
  }

  @Override
  protected int mapValue(final IRecordReader recordReader) {
    // Uses map, unlike getKey below, which only looks up the position with getPosition.
    return this.dictionary.map(RecordIndexUtil.createBuffer(recordReader, getFieldPositions()));
  }

  @Override
  protected int getKey(final IRecordReader recordReader) {
    return this.dictionary.getPosition(RecordIndexUtil.createBuffer(recordReader, getFieldPositions()));
  }

  @Override
  public CompositeSecondaryRecordIndexBase spawnMultiVersionTree(
      final BiConsumer<Object, Object> baseConsumer) {
    // The new base shares the id, the fields and the dictionary. Only the mapping is spawned.
    final CompositeSecondaryRecordIndexBase newBase = new CompositeSecondaryRecordIndexBase(
        this.indexId,
        this.fieldPositions,
        this.fieldNames,
        this.dictionary,
        this.mapping.spawnMultiVersionTree(baseConsumer));

    // The consumer receives this pair after the mapping has been spawned with the same consumer.
    baseConsumer.accept(this, newBase);

    return newBase;
  }

  @Override
  public CompositeSecondaryRecordIndexBase spawnWithNewDictionary(
      final IWritableDictionary<?> newDictionary,
      final BiConsumer<int[], int[]> transformer) {
    @SuppressWarnings("unchecked")
    final IWritableDictionary<int[]> typedNewDic = (IWritableDictionary<int[]>) newDictionary;
    // With a null transformer the new dictionary is used as given, and no entries are copied into
    // it.
    if (null != transformer) {
      RecordIndexUtil.rebuildDictionary(
          this.dictionary,
          typedNewDic,
          this.fieldPositions.length,
          transformer);
    }
    // The mapping is reused unchanged, so its keys must denote the same points in the new
    // dictionary.
    return new CompositeSecondaryRecordIndexBase(
        this.indexId,
        this.fieldPositions,
        this.fieldNames,
        typedNewDic,
        this.mapping);
  }

}
