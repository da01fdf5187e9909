package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.datastore.private_.plan.ITransactionContent;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Default transaction publishing scheduler.
 *
 * <p>It will publish the change partition by partition to the listeners.
 */
public class DefaultDatastoreTransactionPublishingScheduler
    extends ATransactionPublishingScheduler {

  @Override
  public List<TIntList> scheduleFetching(ITransactionContent content) {
    // One single-partition list per available partition. Example: partitions {0, 3, 7} give [[0],
    // [3], [7]]; no partitions give an empty schedule.
    return content
        .getAvailablePartitionIds()
        .stream()
        .map(i -> new TIntArrayList(new int[] {i}))
        .collect(Collectors.toList());
  }
}
