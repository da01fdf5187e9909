package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.impl.EmptyAggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Each point in pointIndex has a row id in aggregates. Merging keeps this store's point index and
 * remaps the rows of the other stores into it.
 */
@AllArgsConstructor
public final class PointAggregateStore implements IPointAggregateStore {

  /** The mapping between point coordinates and the aggregates row ids */
  private final IFixedLengthIntegerArrayDictionary pointIndex;

  /** The aggregates */
  @Getter private final IAggregateStore aggregates;

  /** Basic statistics about the retrieval process. */
  @Getter private final IRetrievalResultTracker resultTracker;

  /**
   * Ensures the underlying storage can store at least the requested number of aggregates.
   *
   * @param capacity minimum required capacity
   * @see IAggregateStore#ensureCapacity(int)
   */
  public void ensureCapacity(int capacity) {
    aggregates.ensureCapacity(capacity);
  }

  @Override
  public IFixedLengthIntegerArrayDictionary getPoints() {
    return pointIndex;
  }

  /**
   * Merges this with other point aggregate stores.
   *
   * <p>The resulting aggregate store is a new instance.
   *
   * @param others the point aggregate stores to merge with this one
   * @return a new instance where this and the other stores are merged
   */
  public PointAggregateStore merge(List<? extends IPointAggregateStore> others) {
    int numOthers = others.size();
    int[][] otherToPointIndex = new int[numOthers][];
    var combinedMeasureNames = new HashSet<String>(aggregates.getAvailableMeasures());
    var otherStores = new IAggregateStore[numOthers];
    // The merged result gets a tracker spawned from this one. Misses found while mapping the other
    // stores are contributed to it, not to this store's tracker.
    IRetrievalResultTracker tracker = this.resultTracker.spawnWithCurrentCount();

    for (int i = 0; i < numOthers; i++) {
      IPointAggregateStore otherResult = others.get(i);
      // otherToPointIndex[i][p] is the position in this point index of the p-th point of the i-th
      // other store.
      otherToPointIndex[i] = mapAllInto(otherResult.getPoints(), this.pointIndex, tracker);
      otherStores[i] = otherResult.getAggregates();
      combinedMeasureNames.addAll(otherResult.getAggregates().getAvailableMeasures());
    }
    // This store's and the other stores' measures are collected. If none of them exposes a measure,
    // the shared empty store is used and combineWith is never called.
    IAggregateStore combinedStore =
        combinedMeasureNames.isEmpty()
            ? EmptyAggregateStore.INSTANCE
            : aggregates.combineWith(
                otherStores,
                otherToPointIndex,
                new ArrayList<>(combinedMeasureNames),
                pointIndex.size(),
                true);
    // The point index is handed over as is, so this store and the merged one share it.
    return new PointAggregateStore(pointIndex, combinedStore, tracker);
  }

  /**
   * Maps all the points of one index into another one, registering the misses in the tracker.
   *
   * @param source The source dictionary
   * @param target The target dictionary
   * @param tracker A tracker to keep track of the misses
   * @return An array containing, at the ith position, the position in the target of the ith
   *     point of the source
   */
  private int[] mapAllInto(
      IFixedLengthIntegerArrayDictionary source,
      IFixedLengthIntegerArrayDictionary target,
      IRetrievalResultTracker tracker) {
    assert source.getPointLength() == target.getPointLength();
    var mapping = new int[source.size()];
    int[] buffer = new int[source.getPointLength()];
    int len = source.size();
    for (int p = 0; p < len; p++) {
      source.transferCoordinates(p, buffer);
      // The result packs the target position with flag bits. unpack2 extracts the position and
      // Bits.isSet tests the flags.
      final long posWithFlags = target.mapWithFlags(buffer);
      // Each point whose lookup sets this flag counts as one miss in the tracker.
      if (Bits.isSet(posWithFlags, 8589934592L)) {
        tracker.contribute(1L);
      }
      // Unless this flag is set, the buffer is cloned before the next point overwrites it. The
      // array just passed to the target is then left untouched.
      if (!Bits.isSet(posWithFlags, 17179869184L)) {
        buffer = buffer.clone();
      }
      mapping[p] = Bits.unpack2(posWithFlags);
    }
    return mapping;
  }

  @Override
  public String toString() {
    final StringBuilder builder =
        new StringBuilder()
            .append("PointAggregateStore\n")
            .append("Coordinates")
            .append("\t")
            .append(String.join("\t", aggregates.getColumnNames()));

    // One line per point: the coordinates, then the tab-separated column values, with "null" for
    // null cells.
    final int columnSize = aggregates.getColumnNames().size();
    for (int i = 0; i < pointIndex.getSize(); i++) {

      // Fetch aggregate row
      List<String> values = new ArrayList<>(columnSize);
      for (int col = 0; col < columnSize; col++) {
        values.add(aggregates.isNull(i, col) ? "null" : aggregates.read(i, col).toString());
      }

      // Fetch coordinates row
      int[] point = new int[pointIndex.getPointLength()];
      pointIndex.transferCoordinates(i, point);

      builder.append("\n");
      builder.append(Arrays.toString(point));
      builder.append("\t");
      builder.append(String.join("\t", values));
    }

    return builder.toString();
  }
}
