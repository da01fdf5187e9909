package com.ixdaro.tech.core.internal.usage;

import java.util.Collection;

/**
 * Keeps the registered items and how many users each one has.
 *
 * @param <T> type of the items
 */
public interface IUsageTracker<T> {

  /** @param item an item to track, with no user yet */
  void register(T item);

  /** @param item an item to stop tracking */
  void deregister(T item);

  /**
   * @param item an object
   * @return whether it is a tracked item
   */
  boolean isTracking(Object item);

  /** @param item a tracked item getting one more user */
  void acquire(T item);

  /** @param item an item losing one user; nothing happens when it is no longer tracked */
  void release(T item);

  /** @return the tracked items */
  Collection<T> getTrackedItems();
}
