package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.IWritableIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.squash.IIntegerArrayTransition;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.TransactionalBase;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;

import jakarta.annotation.Nullable;

/**
 * Abstract implementation for {@link IWritableIntegerArray}.
 */
public abstract class AIntegerArray
    extends TransactionalBase<IntegerArrayVersion>
    implements IWritableIntegerArray, IInternalMemoryMonitored, ICompressible {

  /** Space keeping track of the current size. Should only be used with API consideration. */
  protected volatile int size;
  /** Space keeping track of the largest size. Should only be used with API consideration. */
  protected int largestSize;

  /** The value used as a replacement for the null value. */
  protected final int emptyValue;

  /** Procedure called on values that are discarded, may be {@code null}. */
  protected IMultiVersionIntegerArray.IDiscardProcedure discardProcedure;

  /**
   * The empty value is fixed for the life of the array. Discarding stays off until a procedure is
   * set with setDiscardProcedure.
   */
  protected AIntegerArray(final int emptyValue) {
    this.emptyValue = emptyValue;
    this.size = 0;
    this.largestSize = 0;
    this.discardProcedure = null;
  }

  /**
   * Construct a new array with the same data selected with the provided bitmap.
   *
   * @param selectedRows Indexes of the points to select.
   * @param thisSize Size of this chunk.
   * @param newSize Size of the new chunk to create.
   * @param mapping Map that will contain the mapping from the old ordinals to the new ordinals.
   * @return a new valid array.
   */
  public abstract AIntegerArray rebuild(
      final ChunkedBitmap selectedRows,
      final int thisSize,
      final int newSize,
      final TIntIntMap mapping);

  /**
   * Copies the selected values of this array into the destination array, packed from index 0.
   *
   * @param destination Array receiving the values.
   * @param selectedRows Indexes of the values to select.
   * @param thisSize Size of this chunk.
   * @param mapping Map that will contain the mapping from the old ordinals to the new ordinals.
   */
  public void transferTo(
      final AIntegerArray destination,
      final ChunkedBitmap selectedRows,
      final int thisSize,
      final TIntIntMap mapping) {
    // This packs the selected indexes from 0 in ascending order. For example, with thisSize 5 and
    // indexes 1 and 4 selected, destination gets index 0 = value at 1 and index 1 = value at 4,
    // and mapping gets 1->0 and 4->1. Each destination.set grows the destination size to the count
    // of selected rows.
    int pointId = 0;
    for (int p = 0; p < thisSize; p++) {
      if (selectedRows.get(p)) {
        final int value = getValue(p);
        destination.set(pointId, value);
        mapping.put(p, pointId);
        pointId++;
      }
    }
  }

  @Override
  public int getEmptyValue() {
    return this.emptyValue;
  }

  public void setDiscardProcedure(final IMultiVersionIntegerArray.IDiscardProcedure procedure) {
    this.discardProcedure = procedure;
  }

  public IMultiVersionIntegerArray.IDiscardProcedure getDiscardProcedure() {
    return this.discardProcedure;
  }

  /**
   * The delta entries are written with quickSet so the size is not recomputed per entry. The size
   * is then taken once from the transaction, so it may grow or shrink, while largestSize only ever
   * grows.
   */
  protected void merge(final IntegerArrayTransaction transaction) {
    final TIntIntMap delta = transaction.getNewDelta();

    delta.forEachEntry(
        (index, newValue) -> {
          quickSet(index, newValue);
          return true;
        });

    setSize(transaction.size());
  }

  /**
   * largestSize is a high-water mark and is never lowered here.
   */
  protected void setSize(final int size) {
    this.size = size;
    if (size > this.largestSize) {
      this.largestSize = size;
    }
  }

  /** Sets the value at the given index without updating the size. */
  protected abstract void quickSet(int index, int value);

  /** Fill the array with the specified value. */
  protected abstract void fill(int fromIndex, int toIndex, int value);

  /**
   * The size only grows here: with size 3, set(7, v) makes it 8, while set(1, v) leaves it at 3.
   */
  @Override
  public void set(final int index, final int value) {
    quickSet(index, value);
    setSize(Math.max(index + 1, this.size));
  }

  /**
   * {@inheritDoc}
   *
   * <p>Reads the value at the specified index from this array, within the current size.
   *
   * @param key the index of value to return
   * @return the value at the specified index in this array.
   */
  @Override
  public int getValue(final int key) {
    // The volatile size is read once, so the read is bounded by a single snapshot of the size.
    return readInLimits(key, this.size);
  }

  @Override
  public void transferValues(int[] keys, int[] values, int numIndexes) {
    transferValuesInLimits(keys, values, numIndexes, size);
  }

  /**
   * Limits of the array to read (entries at indexes outside size, but inside capacity are ignored
   * and set to the empty value). This is used for consistency of multiversioning.
   */
  public abstract void transferValuesInLimits(
      int[] keys,
      int[] values,
      int numIndexes, int size);

  /**
   * Limits of the array to read. This is used for consistency of multiversioning.
   */
  public abstract int readInLimits(final int key, final int size);

  @Override
  public int size() {
    return this.size;
  }

  /** @return the maximum number of elements this storage mechanism may contain */
  protected abstract int getCapacity();

  /**
   * Ensures that the array can hold the specified number of elements without implying a later array
   * extension.
   *
   * @param minCapacity a hint as to how large the array needs to be to grow into
   * @return the capacity of this container after the operation
   */
  protected abstract int ensureCapacity(int minCapacity);

  /**
   * Shrinks the size so that it excludes the trailing empty values.
   */
  public void reduceSize() {
    // This trims trailing empty values only, so empties before the last non-empty value stay
    // inside the size. For example, size 5 with indexes 3 and 4 empty becomes 3, and an all-empty
    // array becomes 0. largestSize is left unchanged.
    int newSize = this.size;
    while (newSize > 0 && isEmptyValue(newSize - 1)) {
      newSize--;
    }
    this.size = newSize;
  }


  @Override
  public String toString() {
    // The size is snapshotted so that the header and the printed values agree. At most 10 values
    // are printed, and "..." marks that more exist.
    final int size = this.size;
    final StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName())
        .append(" [")
        .append("size=")
        .append(size)
        .append(", ")
        .append("emptyValue=")
        .append(this.emptyValue)
        .append(", ");
    sb.append("values=[");
    final int numElems = Math.min(size, 10);
    for (int i = 0; i < numElems; i++) {
      sb.append(readInLimits(i, size)).append(",");
    }
    if (size == 0) {
      sb.append("]");
    } else if (size <= 10) {
      sb.setCharAt(sb.length() - 1, ']'); // replaces last ',' by a ']'
    } else {
      sb.append("...]");
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Construct the bitmap of the valid entries of this array, ie the indexes of values different
   * from the null value.
   *
   * @param fromV Version before.
   * @param toV Version after.
   * @return the bitmap of valid points to merge.
   */
  public static ChunkedBitmap extractValidIndexes(
      final ISquashableIntegerArrayVersion fromV,
      final ISquashableIntegerArrayVersion toV) {
    // The bitmap is created with a size of at least 1, even when toV is empty.
    final ChunkedBitmap validPoints = new ChunkedBitmap(toV.size() == 0 ? 1 : toV.size());

    // iterate on the versions from fromV up to toV excluded
    ISquashableIntegerArrayVersion current = fromV;
    // Versions are compared by identity, so toV must be reachable from fromV by following
    // transitions. Every index touched in a delta is marked, even if its value is now empty.
    while (current != toV) {
      final IIntegerArrayTransition t = current.getTransition();
      t.getDelta().forEachKey(index -> {
        validPoints.set(index);
        return true;
      });
      current = t.getVersion();
    }

    // iterate on the non-empty values of the destination version
    final int emptyValue = toV.getEmptyValue();
    // Indexes that hold a non-empty value in toV are marked, whether or not a transition touched
    // them.
    for (int i = 0; i < toV.size(); ++i) {
      if (toV.getValue(i) != emptyValue) {
        validPoints.set(i);
      }
    }

    return validPoints;
  }

  /**
   * Returns whether or not the stored element at index will be an empty value when squashed.
   *
   * @param index Index.
   * @return true if the value at index is the empty value.
   */
  public abstract boolean isEmptyValue(final int index);

  /**
   * Discard the values set in the versions after {@code versionBefore} up to {@code versionAfter}
   * (excluded), skipping empty values and, for indexes within the size of {@code versionBefore},
   * values that are kept in the merged delta.
   *
   * @param mergedDelta the set of index -> value that have been set in the version that aggregates
   *     the result of all the merges of versions that will be destroyed.
   */
  protected void discardBetween(
      final ISquashableIntegerArrayVersion versionBefore,
      final ISquashableIntegerArrayVersion versionAfter,
      final TIntIntMap mergedDelta) {

    // The procedure is read once, so one call uses a single procedure throughout.
    final IMultiVersionIntegerArray.IDiscardProcedure proc = this.discardProcedure;
    if (null == proc) {
      return;
    }

    final int sizeVersionBefore = versionBefore.size();
    // This starts after versionBefore, so the delta of versionBefore's own transition is not
    // discarded here.
    ISquashableIntegerArrayVersion current = versionBefore.getTransition().getVersion();
    while (current != versionAfter) {
      //noinspection ConstantConditions
      final IIntegerArrayTransition t = current.getTransition();
      t.getDelta().forEachEntry((index, value) -> {
        // Below the old size, a value is discarded only when it is non-empty and differs from the
        // value kept in mergedDelta for that index. At or past the old size, every non-empty value
        // is discarded.
        if (index < sizeVersionBefore) { // the value existed in the previous merged version
          if (value != AIntegerArray.this.emptyValue
              && value != mergedDelta.get(index)) {
            // the value has been replaced by the merge
            proc.execute(value);
          }
        } else { // the value did not exist in the previous merged version, we always discard it
          if (value != AIntegerArray.this.emptyValue) {
            proc.execute(value);
          }
        }
        return true;
      });
      current = t.getVersion();
    }
  }

  /**
   * Discard all the values from an old version to be deleted.
   *
   * @param oldestVersionToDelete oldest version to be deleted
   * @param versionAfter version to be discarded last (not included)
   */
  protected void discardAllBefore(
      final ISquashableIntegerArrayVersion oldestVersionToDelete,
      final ISquashableIntegerArrayVersion versionAfter) {
    final IMultiVersionIntegerArray.IDiscardProcedure proc = this.discardProcedure;
    if (null == proc) {
      return;
    }

    // Unlike discardBetween, this includes the delta of oldestVersionToDelete itself. It stops
    // before the transition of versionAfter.
    ISquashableIntegerArrayVersion v = oldestVersionToDelete;
    while (v != versionAfter) {
      //noinspection ConstantConditions
      final IIntegerArrayTransition t = v.getTransition();
      t.getDelta().forEachValue(oldValue -> {
        if (oldValue != AIntegerArray.this.emptyValue) {
          proc.execute(oldValue);
        }
        return true;
      });
      v = t.getVersion();
    }
  }

  public abstract Runnable destroy();

  public abstract boolean isTransient();

  protected abstract AIntegerArray spawnEmpty();

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    return TasksPerNumaNode.empty();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
    return getMemoryStatistic(null, blockIdsCollector);
  }

  protected AMemoryStatistic getMemoryStatistic(
      final @Nullable IntegerArrayVersion version,
      final IMemoryCollector blockIdsCollector) {

    // With a null version only the base statistic is reported. Otherwise the version's transition
    // statistic is added as a second child.
    final AMemoryStatistic baseStat = getBaseMemoryStatistic(version, blockIdsCollector);

    final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder = new DefaultMemoryStatistic.Builder().withChild(baseStat);

    if (null != version) {
      builder
          .withChild(version.getTransitionMemoryStatistic())
          .withCreatorClasses(version.getClass());
    }

    return builder.build();
  }

  protected abstract AMemoryStatistic getBaseMemoryStatistic(
      final IntegerArrayVersion version,
      final IMemoryCollector blockIdsCollector);

}
