package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IRecordIndexBase;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Abstract index containing the mappings between a dictionary key and a row number.
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
@Getter
public abstract class AUniqueRecordIndexBase<PointT>
    implements IRecordIndexBase, ICompressible {

  /** Id of the index. */
  final long indexId;

  /**
   * Actual positions of the fields on which this index iterates, ordered as defined by the structure
   * of the payload of the datastore.
   */
  final int[] fieldPositions;

  /** Fields names of the columns on which this index iterates */
  final List<String> fieldNames;

  final IWritableDictionary<PointT> dictionary;

  final MultiVersionIntegerArray mapping;

  /**
   * Only the mapping is dropped. Spawned bases keep using the same dictionary instance, so
   * dropping it here would break them.
   */
  public void drop() {
    mapping.drop();
  }

  /**
   * Combines the destroy actions of the mapping and of the dictionary into one Runnable.
   */
  public Runnable destroy() {
    return ActiveCollector.merge(mapping.destroy(), RecordIndexUtil.destroyer(dictionary));
  }

  /**
   * Retrieves the value for a record in the index.
   *
   * @param recordReader Reader containing the record to seek for.
   * @param indexData    The index data to use.
   * @return The record row.
   */
  protected abstract int getRow(IRecordReader recordReader, IIntegerArray indexData);

  /**
   * Retrieves the value for a point in the index.
   *
   * @param point     The key to seek for.
   * @param indexData The index data to use.
   * @return The record row.
   */
  protected abstract int getRow(int[] point, IIntegerArray indexData);

  /**
   * Retrieves the value for a key in the index.
   *
   * @param key       The key to seek for.
   * @param indexData The index data to use.
   * @return The record row.
   */
  protected abstract int getRow(int key, IIntegerArray indexData);

  /**
   * Retrieves a set of value for a key in the index.
   *
   * @param key       The key to seek for.
   * @param result    Supplier of the set of record rows.
   * @param indexData The index data to use.
   */
  protected abstract void fetchRow(int[] key, Supplier<IBitmap> result, IIntegerArray indexData);

  /**
   * Maps a point to this index' value space.
   *
   * @param point The point to map.
   * @return The mapped value.
   */
  protected abstract int mapValue(int[] point);

  /**
   * Gets the key associated with a point in this index.
   *
   * @param point The point to seek.
   * @return The associated key.
   */
  protected abstract int getKey(int[] point);

  /**
   * Compress this index.
   *
   * @param destroyOnly Whether the compression should destroy items
   * @return ATasksPerNumaNode
   */
  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    // The mapping's task set collects the dictionary's compression tasks and is returned, so the
    // caller gets both in one object.
    final ATasksPerNumaNode mappingTasks = mapping.compress(destroyOnly);
    mappingTasks.merge(dictionary.compress(destroyOnly));
    return mappingTasks;
  }

  /**
   * A null version means this base is the current version, so its own mapping is measured.
   * Otherwise the version's mapping is measured. The dictionary statistic always comes from this
   * base's dictionary.
   */
  protected AMemoryStatistic getMemoryStatistic(
      final UniqueRecordIndexVersion<?> version,
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // The two statistics are passed as suppliers rather than computed here.
    return RecordIndexUtil.createMemoryStatistic(indexId, this.getClass(), fieldNames,
        () -> dictionary.getMemoryStatistic(blockIdsCollector),
        () -> version == null
            ? this.mapping.getMemoryStatistic(blockIdsCollector)
            : version.getMapping().getMemoryStatistic(blockIdsCollector));
  }

  /**
   * Unique index structural transaction view implementation.
   */
  @RequiredArgsConstructor
  public static class UniqueRecordIndexStructuralTransactionView implements IUniqueRecordIndex {

    /** Hold the index that was being read at the time the transaction began. */
    private final AUniqueRecordIndexBase<?> currentUniqueIndexBase;

    /** Index data associated with the view. */
    private final IIntegerArray indexData;

    /**
     * Field positions are read from the base that was current when the view was created.
     */
    @Override
    public int[] getFieldPositions() {
      return currentUniqueIndexBase.getFieldPositions();
    }

    /**
     * This view only supports lookups by dictionary key, and it reads from the index data captured
     * with the view.
     */
    @Override
    public int getRow(final int key) {
      return currentUniqueIndexBase.getRow(key, indexData);
    }

    /**
     * Point, record and fetch lookups are not supported by this view and always throw.
     */
    @Override
    public int getRow(final int[] point) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getRow(final IRecordReader recordReader) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void fetchRow(final int[] key, final Supplier<IBitmap> result) {
      throw new UnsupportedOperationException();
    }
  }

}
