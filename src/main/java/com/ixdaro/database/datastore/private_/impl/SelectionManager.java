package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.private_.ISelectionManager;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * Manager of all the selections made on the datastore and most importantly of the registered
 * listeners.
 */
public class SelectionManager {

  /** The reached stores for each store */
  protected final int[][] reachedStores;
  
  /**
   * User facing non reconciled continuous selections.
   */
  protected final List<IContinuousCompositeSelection> listeners;
  
  /** User facing {@link ISelectionManager.ISelectionChangeListener listeners} on selection changes. */
  protected final ISelectionManager.ISelectionChangeListener userSelectionChangeListener;
  
  /**
   * The internal selection change listener which takes care of updating the various internal data structures and notify
   * {@link #userSelectionChangeListener} at the end. It can be used internally to automatically re-compute a view based
   * on some computed selections for instance.
   */
  @Getter protected final ISelectionManager.ISelectionChangeListener selectionChangeListener;
  
  @Getter protected final IListenersExceptionsHandler listenersExceptionsHandler;

  /**
   * Collections per store indices that contain all the {@link IContinuousCompositeSelection}s
   * containing one or more selection on a field belonging to this store or one of its reaching
   * stores.
   */
  protected final AtomicReferenceArray<IContinuousCompositeSelection[]> continuousSelectionsPerStore;

  /**
   * reachedStores[i] lists the ids of the stores reached from store i; its length sets the number
   * of per-store slots.
   */
  public SelectionManager(
      final int[][] reachedStores,
      final ISelectionManager.ISelectionChangeListener selectionChangeListener,
      final IListenersExceptionsHandler exceptionHandler) {
    super();
    this.reachedStores = reachedStores;
    // Single calls are synchronized by the wrapper; sorting and iteration also lock on the list
    // itself.
    this.listeners = Collections.synchronizedList(new ArrayList<>());
    this.userSelectionChangeListener = selectionChangeListener;
    // The per-store mapping is rebuilt before the user listener runs, so that listener already
    // sees the new mapping.
    this.selectionChangeListener = () -> {
      // The listeners per store must be updated so that listeners of that former
      // can be notified later.
      recomputeListenersPerStore();
      selectionChangeListener.onSelectionChanged();
    };
    this.listenersExceptionsHandler = exceptionHandler;
    // Slots stay null until the first recomputeListenersPerStore call;
    // getContinuousSelectionsToNotify skips null slots.
    this.continuousSelectionsPerStore = new AtomicReferenceArray<>(this.reachedStores.length);
  }
  
  /**
   * NB: lower priorities at the end of an ordered list.
   *
   * @return Compares {@link IContinuousCompositeSelection}s by priority.
   */
  private static Comparator<IContinuousCompositeSelection> createSelectionComparator() {
    // Reversed so higher priorities come first; List.sort and sorted streams are stable, so equal
    // priorities keep their existing order.
    return Comparator.comparingInt(IContinuousCompositeSelection::getPriority)
        .reversed();
  }

  /**
   * @return All the registered continuous selections, in an unmodifiable view.
   */
  public Collection<IContinuousCompositeSelection> getListeners() {
    return Collections.unmodifiableCollection(listeners);
  }

  /**
   * Registers a new continuous selection.
   *
   * @param ccSelection {@link IContinuousCompositeSelection} to register.
   */
  public void register(IContinuousCompositeSelection ccSelection) {
    // Adding and sorting under one lock means readers never see the list unsorted. Registering
    // does not update the per-store mapping; only recomputeListenersPerStore does.
    synchronized (listeners) {
      listeners.add(ccSelection);
      listeners.sort(createSelectionComparator());
    }
  }

  /**
   * Unregisters an existing continuous selection.
   *
   * @param selection {@link IContinuousCompositeSelection} to unregister.
   */
  public void unregister(IContinuousCompositeSelection selection) {
    // Removal uses equals and, like register, leaves the per-store mapping unchanged.
    if (!listeners.remove(selection)) {
      throw new IllegalStateException("Trying to unregister a non-registered selection: " + selection);
    }
  }
  /**
   * Recompute the listeners per store mapping.
   */
  protected void recomputeListenersPerStore() {
    int numStores = reachedStores.length;
    // Transient data structure that accumulates listeners per store index.
    Collection<IContinuousCompositeSelection>[] creationListenersPerStore =
        ArrayUtil.genericArray(Collection.class, numStores);
    // A set per store, because several sub-selections of one selection can reach the same store
    // and must add it only once.
    for (int i = 0; i < numStores; i++) {
      // Using a HashSet because the collections for each store index may
      // overlap.
      @SuppressWarnings("CollectionTypeMayBeInterface")
      final HashSet<IContinuousCompositeSelection> rcs = new HashSet<>();
      creationListenersPerStore[i] = rcs;
    }
    // Iterating a synchronized list requires holding its lock.
    synchronized (this.listeners) {
      for (IContinuousCompositeSelection cs : this.listeners) {
        for (int id = 0; id < cs.getSelectionCount(); id++) {
          // Notify the selection only if it is required by the continuous selection
          if (cs.isEnabled(id)) {
            // The selection is filed under every store reached from the sub-selection's base
            // store, so a change in any of them notifies it.
            int[] reachedStoreIds = this.reachedStores[cs.getBaseStoreId(id)];
            for (int reached : reachedStoreIds) {
              creationListenersPerStore[reached].add(cs);
            }
          }
        }
      }
    }
    // Each slot is replaced by a fresh array, but slot by slot, so a reader may briefly see slots
    // from different recomputations.
    for (int i = 0; i < numStores; i++) {
      this.continuousSelectionsPerStore.set(
          i, creationListenersPerStore[i].toArray(new IContinuousCompositeSelection[0]));
    }
  }
  
  /**
   * Get all the continuous selections matched a set of store ids.
   *
   * @param storeIds The identifiers of the stores.
   * @return All the implied continuous selections.
   */
  protected List<IContinuousCompositeSelection> getContinuousSelectionsToNotify(int[] storeIds) {
    final List<IContinuousCompositeSelection> epochListeners;
    synchronized (this.listeners) {
      // Selections with no sub-selections are notified for a change in any store.
      epochListeners =
          this.listeners.stream()
              .filter(s -> s.getSelectionCount() == 0)
              .toList();
    }
    final Stream<IContinuousCompositeSelection> selectionStream =
        Stream.concat(
            IntStream.of(storeIds)
                .mapToObj(this.continuousSelectionsPerStore::get)
                .filter(Objects::nonNull)
                .flatMap(Stream::of),
            epochListeners.stream());
    // Distinct because one selection can be filed under several of the given stores; the result is
    // ordered highest priority first.
    return selectionStream
        .distinct()
        .sorted(createSelectionComparator())
        .collect(Collectors.toList());
  }
}
