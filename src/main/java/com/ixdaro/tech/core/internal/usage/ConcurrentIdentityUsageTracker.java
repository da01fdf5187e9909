/*
 * Counts the users of each registered item, keying items by reference identity rather than equals.
 * Every public method is synchronized on the tracker, so the map and its int[] counters share one
 * lock. Call acquire only after register; release on an item that is not registered is ignored.
 */
package com.ixdaro.tech.core.internal.usage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Thread-safe {@link IUsageTracker} comparing the items by identity.
 *
 * @param <T> type of the items
 */
public class ConcurrentIdentityUsageTracker<T> implements IUsageTracker<T> {

  private final Map<T, int[]> counts = new IdentityHashMap<>();

  @Override
  public synchronized void register(final T item) {
    // Registering an item again keeps its current count.
    counts.putIfAbsent(item, new int[1]);
  }

  @Override
  public synchronized void deregister(final T item) {
    counts.remove(item);
  }

  @Override
  public synchronized boolean isTracking(final Object item) {
    return counts.containsKey(item);
  }

  @Override
  public synchronized void acquire(final T item) {
    get(item)[0]++;
  }

  @Override
  public synchronized void release(final T item) {
    final int[] count = counts.get(item);
    if (count == null) {
      return;
    }
    // A count never goes below zero.
    if (count[0] == 0) {
      throw new IllegalStateException("The item has no user: " + item);
    }
    count[0]--;
  }

  private int[] get(final T item) {
    final int[] count = counts.get(item);
    if (count == null) {
      throw new IllegalArgumentException("The item is not tracked: " + item);
    }
    return count;
  }

  @Override
  public synchronized Collection<T> getTrackedItems() {
    return new ArrayList<>(counts.keySet());
  }
}
