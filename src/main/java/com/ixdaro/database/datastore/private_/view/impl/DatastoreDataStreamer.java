/*
 * Manages streamed views over one datastore and attaches listeners to them. Views are built from
 * list or aggregate queries and kept in two separate usage trackers, so membership alone decides
 * how a listener is attached. List listeners get a continuous composite selection registered on
 * the datastore, and the views are held in use until unregister. Aggregate listeners only receive
 * a one-time publication of the current state. The factory method installs a single transaction
 * synchronizer, and close removes it.
 */
package com.ixdaro.database.datastore.private_.view.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.datastore.internal.IInternalDatastore;
import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.private_.query.impl.DatastoreRecompilableListQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.PreparedAggregateQuery;
import com.ixdaro.database.datastore.private_.selection.impl.AdaptingListOnlyListener;
import com.ixdaro.database.datastore.private_.selection.impl.CompositeSelection;
import com.ixdaro.database.datastore.private_.selection.impl.DefaultDatastoreTransactionPublishingScheduler;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.schema.RegistrationOptionsInternal;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.SingleAggViewListener;
import com.ixdaro.database.internal.view.SingleListViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.internal.usage.ConcurrentIdentityUsageTracker;
import com.ixdaro.tech.core.internal.usage.IUsageTracker;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Datastore-specific implementation of {@link IInternalDataStreamer}.
 *
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class DatastoreDataStreamer implements IInternalDataStreamer, AutoCloseable {

  /** The datastore the streamer is streaming. */
  @Getter(AccessLevel.PACKAGE)
  private final IInternalDatastore datastore;

  /**
   * Cache to store the views that are fed on transactions.
   */
  @Getter(AccessLevel.PACKAGE)
  private final IUsageTracker<DatastoreListStreamedView> listViews =
      new ConcurrentIdentityUsageTracker<>();

  /**
   * Kept apart from the list views so registration can tell the two kinds apart with isTracking.
   */
  @Getter(AccessLevel.PACKAGE)
  private final IUsageTracker<DatastoreAggStreamedView> aggregateViews =
      new ConcurrentIdentityUsageTracker<>();

  /**
   * The optional object in charge of synchronizing the views with the datastore when transactions
   * are applied.
   */
  private final AtomicReference<ViewPartitioningSynchronizer> synchronizerRef =
      new AtomicReference<>(null);

  /**
   * Create a datastore data streamer. This method <b>must</b> be used instead of a constructor as
   * it registers the created streamer as listener of transactions.
   *
   * @param datastore The datastore to stream.
   * @return The streamer.
   */
  public static DatastoreDataStreamer create(final IInternalDatastore datastore) {
    // The constructor is private, so the transaction listener is always installed before the
    // streamer is handed out.
    final DatastoreDataStreamer instance = new DatastoreDataStreamer(datastore);
    // Listen transactions and update all the views accordingly.
    instance.startListeningToTransactions();
    return instance;
  }

  @Override
  public void close() {
    // Safe to call twice: the synchronizer reference is cleared on the first call, and the second
    // finds null and does nothing.
    stopListeningToTransactions();
  }

  // region streamed views

  @Override
  public IStreamedView createStreamedView(final IPreparedListQuery query) {
    // The cast throws for any query that is not a DatastoreRecompilableListQuery.
    final DatastoreListStreamedView view = new DatastoreListStreamedView(
        IInternalQueryRunner.cast(query, DatastoreRecompilableListQuery.class).getCompiledQuery());
    // Tracking is what later lets registerListener accept this view; an untracked view is rejected
    // as not created here.
    this.listViews.register(view);
    return view;
  }

  @Override
  public IStreamedView createStreamedView(final IPreparedAggregateQuery query) {
    // The cast throws ClassCastException for any other IPreparedAggregateQuery implementation.
    final DatastoreAggStreamedView view =
        new DatastoreAggStreamedView((PreparedAggregateQuery) query);
    this.aggregateViews.register(view);
    return view;
  }

  @Override
  public void deleteStreamedView(final IStreamedView view) {
    // The runtime type selects the tracker to deregister from; any other view type is rejected.
    if (view instanceof DatastoreListStreamedView listStreamedView) {
      deleteStreamedView(listStreamedView, this.listViews);
    } else if (view instanceof DatastoreAggStreamedView aggStreamedView) {
      deleteStreamedView(aggStreamedView, this.aggregateViews);
    } else {
      throw new IllegalArgumentException("Unsupported view type: " + view);
    }
  }

  private <T extends IStreamedView> void deleteStreamedView(
      final T view, final IUsageTracker<T> tracker) {
    tracker.deregister(view);
  }
  // endregion

  @Override
  public IStreamListenerRegistration registerListener(
      final Map<IStreamedView, StreamingViewId> listenedViews,
      final IAsyncCompositeViewListener listener,
      RegistrationOptionsInternal options) {
    // Runs before the empty check, so a null view or null stream id throws NullPointerException
    // even on the list path.
    validateViewConfiguration(listenedViews);
    // An empty map passes checkAndTypeViews, since allMatch on no elements is true, and yields a
    // selection with no views.
    if (listenedViews.isEmpty()) {
      // Nothing to feed initially. Registration can be done without further knowledge.
      return createListRegistration(listenedViews, listener, options);
    }

    // Attach view mode
    final boolean hasListViews = listenedViews.keySet().stream().anyMatch(this.listViews::isTracking);
    // Each key is checked against both trackers, so a view from another streamer matches neither.
    final boolean hasAggViews =
        listenedViews.keySet().stream().anyMatch(this.aggregateViews::isTracking);

    // A single listener cannot mix list and aggregate views; such a map throws
    // UnsupportedOperationException.
    if (hasListViews && hasAggViews) {
      throw new UnsupportedOperationException("TODO");
    }
    if (hasListViews) {
      return createListRegistration(listenedViews, listener, options);
    }
    if (hasAggViews) {
      return createAggregateRegistration(listenedViews, listener, options);
    }

    // Reached only when no key is tracked by either tracker.
    throw new IllegalArgumentException("Provided views are not created on this Database.");
  }

  @Override
  public IStreamListenerRegistration registerListener(
      final IStreamedView view,
      final IListViewListener listener,
      final RegistrationOptionsInternal options) {

    // Any view not tracked as a list view is rejected, including aggregate views and views from
    // another streamer.
    if (!this.listViews.isTracking(view)) {
      throw new IllegalArgumentException("Cannot listen an aggregated view with a list listener");
    }

    // A fresh stream id wraps the single view into a one-entry map, so it reuses the composite
    // registration path.
    final StreamingViewId streamId = StreamingViewId.create();
    return registerListener(Map.of(view, streamId), new SingleListViewListener(listener, streamId), options);
  }

  @Override
  public IStreamListenerRegistration registerListener(
      IStreamedView view, IAggregateViewListener listener, RegistrationOptionsInternal options) {
    // Mirror of the list overload: only views tracked as aggregates are accepted here.
    if (!this.aggregateViews.isTracking(view)) {
      throw new IllegalArgumentException("Cannot listen a list view with an aggregate listener");
    }

    final StreamingViewId streamId = StreamingViewId.create();
    return registerListener(
        Map.of(view, streamId), new SingleAggViewListener(listener, streamId), options);
  }

  private void validateViewConfiguration(final Map<IStreamedView, StreamingViewId> listenedViews) {
    // Check preconditions
    if (listenedViews.keySet().stream().anyMatch(v -> v == null)) {
      throw new NullPointerException("Some views are null");
    }
    if (listenedViews.values().stream().anyMatch(s -> s == null)) {
      throw new NullPointerException("Some streaming keys are null");
    }
  }

  // region list attachment

  /**
   * Attach a list listener on table events after they have been applied. This methods takes a map
   * of views, this is allowed only if the views provide only lists, no aggregates.
   *
   * @param listenedViews Views to register and listen.
   * @param listener The listener to feed with the registered views.
   * @param options Registration options.
   * @return The registration to allow a programmatic removal.
   */
  private IStreamListenerRegistration createListRegistration(
      final Map<IStreamedView, StreamingViewId> listenedViews,
      final IAsyncCompositeViewListener listener,
      final RegistrationOptionsInternal options) {
    final Map<DatastoreListStreamedView, StreamingViewId> typedViews =
        checkAndTypeViews(listenedViews, this.listViews);
    // Views are acquired before the selection is registered; if registration throws, they are
    // released again before the exception propagates.
    recordStartUsingViews(typedViews.keySet(), this.listViews);
    try {
      return performListRegistration(typedViews, listener, options);
    } catch (RuntimeException e) {
      // The views were acquired above, release them since the registration failed
      recordStopUsingViews(typedViews.keySet(), this.listViews);
      throw e;
    }
  }

  /**
   * The cast is taken as holding once every key is tracked by the tracker of T; otherwise
   * IllegalArgumentException is thrown and nothing is cast.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <T extends IStreamedView, U> Map<T, U> checkAndTypeViews(
      final Map<? extends IStreamedView, U> views, final IUsageTracker<T> tracker) {
    if (views.keySet().stream().allMatch(tracker::isTracking)) {
      return (Map<T, U>) (Map) views;
    }
    throw new IllegalArgumentException("Some views were not created by this streamer.");
  }

  private static <T extends IStreamedView> void recordStartUsingViews(
      final Collection<T> views, final IUsageTracker<T> map) {
    views.forEach(map::acquire);
  }

  private IStreamListenerRegistration performListRegistration(
      final Map<DatastoreListStreamedView, StreamingViewId> listenedViews,
      final IAsyncCompositeViewListener listener,
      final RegistrationOptionsInternal options) {
    // One selection per view, in key iteration order, combined under the listener's priority.
    final IContinuousCompositeSelection selection =
        this.datastore.register(
            new CompositeSelection(
                listenedViews.keySet().stream()
                    .map(DatastoreListStreamedView::getSelection)
                    .toList(),
                listener.getPriority()),
                new DefaultDatastoreTransactionPublishingScheduler()
            );

    // Built from the same key iteration, so condition i lines up with selection i.
    final List<ICondition> selectionConditions =
        listenedViews.keySet().stream().map(DatastoreListStreamedView::getCondition).toList();
    final Map<Integer, AdaptingListOnlyListener.StreamInfo> selectionInfo =
        new HashMap<>(listenedViews.size());
    // Uses the current map size as the next key, so the first view gets 0, the second 1, and so
    // on, matching the order of the selections and conditions.
    listenedViews
        .keySet()
        .forEach(
            key ->
                selectionInfo.put(
                    selectionInfo.size(),
                    new AdaptingListOnlyListener.StreamInfo(
                        listenedViews.get(key), key.getFieldMapping())));
    final AdaptingListOnlyListener adaptedListener =
        new AdaptingListOnlyListener(listener, selectionInfo);

    final CompletionStage<Void> attachment;
    // If attaching fails, the selection registered above is stopped here, and the caller's catch
    // releases the views.
    try {
      attachment = selection.addListener(adaptedListener, selectionConditions, options);
    } catch (RuntimeException e) {
      // The selection was registered above, stop it since the registration failed
      selection.stop();
      throw e;
    }

    return new IStreamListenerRegistration() {
      @Override
      public CompletionStage<Void> getAttachmentProcess() {
        return attachment;
      }

      // Detaches the listener first, then releases the views, then stops the selection.
      @Override
      public void unregister() {
        selection.removeListener(adaptedListener);
        recordStopUsingViews(listenedViews.keySet(), DatastoreDataStreamer.this.listViews);
        selection.stop();
      }
    };
  }

  private static <T extends IStreamedView> void recordStopUsingViews(
      final Collection<T> views, final IUsageTracker<T> tracker) {
    views.forEach(tracker::release);
  }
  // endregion

  // region aggregate attachment

  private IStreamListenerRegistration createAggregateRegistration(
      final Map<IStreamedView, StreamingViewId> listenedViews,
      final IAsyncCompositeViewListener listener,
      final RegistrationOptionsInternal options) {
      // Without an initial view, nothing is acquired or published and an empty registration is
      // returned, since aggregate views get no later updates here.
      if (!options.isSendInitialView()) {
        return IStreamListenerRegistration.EMPTY_REGISTRATION;
      }

      Map<DatastoreAggStreamedView, StreamingViewId> typedViews = checkAndTypeViews(listenedViews, aggregateViews);

      // Publishes the current state once, on the branch named in the options.
      return OneTimeAggregateFeeder.publishCurrentState(this.datastore, typedViews, listener, options.getBranch());
  }

  public void startListeningToTransactions() {
    final var synchronizer = new ViewPartitioningSynchronizer(this);
    // compareAndSet lets only one synchronizer be installed; calling this after create and before
    // stop throws IllegalStateException.
    final boolean saved = this.synchronizerRef.compareAndSet(null, synchronizer);
    if (saved) {
      this.datastore.getTransactionManager().addTransactionListener(synchronizer);
    } else {
      throw new IllegalStateException("Already listening to transactions.");
    }
  }

  public void stopListeningToTransactions() {
    // Clearing with getAndSet lets startListeningToTransactions succeed again afterwards.
    final ViewPartitioningSynchronizer currentSynchronizer = this.synchronizerRef.getAndSet(null);
    if (currentSynchronizer != null) {
      this.datastore.getTransactionManager().removeTransactionListener(currentSynchronizer);
    }
  }
  // endregion

  @Override
  public boolean hasViews() {
    // True when either tracker still reports tracked items.
    return !this.listViews.getTrackedItems().isEmpty()
        || !this.aggregateViews.getTrackedItems().isEmpty();
  }
}
