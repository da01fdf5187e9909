package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.IDataStreamer;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.api.query.IStreamedViewListenerRegistration;
import com.ixdaro.database.api.query.RegistrationOptions;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Map;
import java.util.concurrent.CompletionStage;

/** Internal version of {@link com.ixdaro.database.api.query.IDataStreamer}. */
public interface IInternalDataStreamer extends IDataStreamer {

  /**
   * Registers a {@link IStreamListViewListener listener} notified when list view diffs changes.
   *
   * <p>The given options should be created using the {@link RegistrationOptions} API.
   *
   * @param query a prepared select query.
   * @param listener a listener on the query results.
   * @param options the options.
   * @return the stream view listener registration.
   */
  @Override
  default IStreamedViewListenerRegistration registerListStreamView(
      final IPreparedListQuery query,
      final IStreamListViewListener listener,
      final RegistrationOptions options) {
    // The view is created before registering. If registration throws a RuntimeException, the view
    // is deleted and the error rethrown wrapped, so no view is left behind.
    final IStreamedView view = createStreamedView(query);
    final IStreamListenerRegistration registration;
    try {
      registration =
          registerListener(
              view,
              StreamListViewListenerAdapter.adapt(listener),
              RegistrationOptionsInternal.of(options));
    } catch (final RuntimeException e) {
      // Cleanup the created view
      deleteStreamedView(view);
      throw new IxdaRoRuntimeException(e);
    }
    // The returned object owns the view; it is deleted only on unregister or on a failed
    // registration.
    return new IStreamedViewListenerRegistration() {
      @Override
      public CompletionStage<Void> getAttachmentProcess() {
        // Passed straight through from the internal registration.
        return registration.getAttachmentProcess();
      }

      @Override
      public void unregister() {
        // The listener is removed before its view is deleted, so it is detached from a view that
        // still exists.
        registration.unregister();
        deleteStreamedView(view);
      }
    };
  }

  /**
   * Creates a {@link IStreamedView streamed view} from the given query whose computation will be
   * shared.
   *
   * <p>Calling this method with structurally equal queries several times will not recreate the
   * view.
   *
   * <p>Notice that streamed views <b>must</b> be {@link #deleteStreamedView(IStreamedView) deleted}
   * from the streamer once they are no longer in use in order to avoid memory leaks.
   *
   * @param query the {@link IPreparedListQuery query} that will be streamed.
   * @return a {@link IStreamedView} that was created, to be registered through {@link
   *     #registerListener(Map, IAsyncCompositeViewListener, RegistrationOptionsInternal)} method.
   */
  IStreamedView createStreamedView(IPreparedListQuery query);

  /**
   * Creates a {@link IStreamedView streamed view} from the given query whose computation will be
   * shared.
   *
   * <p>Calling this method with structurally equal queries several times will not recreate the
   * view.
   *
   * <p>Notice that streamed views <b>must</b> be {@link #deleteStreamedView(IStreamedView) deleted}
   * from the streamer once they are no longer in use in order to avoid memory leaks.
   *
   * @param query will be streamed.
   * @return a {@link IStreamedView} that was created, to be registered through {@link
   *     #registerListener(Map, IAsyncCompositeViewListener, RegistrationOptionsInternal)} method.
   */
  IStreamedView createStreamedView(IPreparedAggregateQuery query);

  /** Deletes a {@link IStreamedView streamed view} from this streamer. */
  void deleteStreamedView(IStreamedView view);

  /**
   * Registers a {@link IListViewListener listener} notified when list view diffs changes.
   *
   * <p>The given options should be created using the {@link RegistrationOptions} API.
   *
   * @param view the streamed view to be registered created through
   *     {@link #createStreamedView(IPreparedListQuery)}.
   * @param listener a listener on the query results.
   * @param options the options.
   * @return the stream view listener registration.
   */
  IStreamListenerRegistration registerListener(
      IStreamedView view, IListViewListener listener, RegistrationOptionsInternal options);

  /**
   * Registers a {@link IAggregateViewListener listener} notified when aggregate view diffs
   * changes.
   *
   * <p>The given options should be created using the {@link RegistrationOptions} API.
   *
   * @param view the streamed view to be registered created through
   *     {@link #createStreamedView(IPreparedAggregateQuery)}.
   * @param listener a listener on the query results.
   * @param options the options.
   * @return the stream view listener registration.
   */
  IStreamListenerRegistration registerListener(
      IStreamedView view, IAggregateViewListener listener, RegistrationOptionsInternal options);

  /**
   * Registers a {@link IAsyncCompositeViewListener listener} notified when underlying view diffs
   * changes.
   *
   * <p>The given options should be created using the {@link RegistrationOptions} API.
   *
   * @param queries the streamed views to be registered.
   * @param listener a listener on the query results.
   * @param options the options.
   * @return the stream view listener registration.
   */
  IStreamListenerRegistration registerListener(
      Map<IStreamedView, StreamingViewId> queries,
      IAsyncCompositeViewListener listener,
      RegistrationOptionsInternal options);
}
