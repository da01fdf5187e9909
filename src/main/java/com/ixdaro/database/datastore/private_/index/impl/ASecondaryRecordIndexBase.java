/*
 * Holds the state shared by every secondary index: its id, the indexed fields, a dictionary and a
 * multi-version mapping. Subclasses add the lookups, which turn an int-array point into a bitmap
 * of rows, and the reading of keys and values from a record. Compression, destruction and memory
 * reporting each cover both the mapping and the dictionary. Dropping touches only the mapping.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IRecordIndexBase;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.bitmap.internal.IIndex;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * PointT is the element type of the dictionary, and each concrete subclass fixes it.
 */
public abstract class ASecondaryRecordIndexBase<PointT>
    implements
      IRecordIndexBase,
      ICompressible {

  /**
   * 1 << 16 = 65536.
   */
  protected static final int MAXIMAL_BATCH_SIZE = 1 << 16;

  @Getter protected final long indexId;

  @Getter protected final int[] fieldPositions;

  @Getter protected final List<String> fieldNames;
  @Getter protected final IWritableDictionary<PointT> dictionary;
  /**
   * AMultiVersionSecondaryRecordIndex commits this mapping at each epoch and stores its most
   * recent version in each SecondaryRecordIndexVersion.
   */
  @Getter protected final MultiVersionLazyDeleteLinkedIndex mapping;

  protected ASecondaryRecordIndexBase(long indexId, int[] fieldPositions, List<String> fieldNames, IWritableDictionary<PointT> dictionary, MultiVersionLazyDeleteLinkedIndex mapping) {
    this.indexId = indexId;
    this.fieldNames = fieldNames;
    this.fieldPositions = fieldPositions;
    this.dictionary = dictionary;
    this.mapping = mapping;
  }

  /**
   * Only the mapping is dropped; the dictionary is left as is.
   */
  public void drop() {
    this.mapping.drop();
  }

  /**
   * Both destroyers are requested now and combined into one Runnable for the caller.
   */
  public Runnable destroy() {
    return ActiveCollector.merge(
        this.mapping.destroy(),
        RecordIndexUtil.destroyer(this.dictionary));
  }

  /**
   * Returns the rows for a single point as a new bitmap, while the fetchRows variants below write
   * into a bitmap taken from the supplier.
   */
  protected abstract IBitmap getRows(final IIndex index, final int[] point);

  protected abstract void fetchRows(
      final IIndex index,
      final int[] point,
      final Supplier<IClearableBitmap> result);

  /**
   * This batch form takes several points in one call and uses the same supplier for its result.
   */
  protected abstract void fetchRows(
      final IIndex index,
      final List<int[]> points,
      final Supplier<IClearableBitmap> result);

  /**
   * Both this and getKey reduce a record to an int, and subclasses decide the meaning of each.
   */
  protected abstract int mapValue(final IRecordReader recordReader);

  protected abstract int getKey(IRecordReader recordReader);

  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    // The mapping's task set collects the dictionary's tasks and is returned.
    ATasksPerNumaNode mappingTasks = this.mapping.compress(destroyOnly);
    mappingTasks.merge(this.dictionary.compress(destroyOnly));
    return mappingTasks;
  }

  protected AMemoryStatistic getMemoryStatistic(
      SecondaryRecordIndexVersion<?> version) {
    // A null version reports the live mapping. Otherwise it reports the version's mapping
    // snapshot.
    return RecordIndexUtil.createMemoryStatistic(
        this.indexId,
        this.getClass(),
        this.fieldNames,
        this.dictionary::getMemoryStatistic,
        version == null ? mapping::getMemoryStatistic : version.mappingVersion::getMemoryStatistic
    );
  }
}
