package com.ixdaro.database.datastore.api.observability;

import com.ixdaro.database.datastore.api.observability.impl.DatastoreTransactionCommitted;
import com.ixdaro.database.datastore.api.observability.impl.DatastoreTransactionStarted;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventHandler;

/**
 * Interface representing an object that can handle datastore health events.
 *
 * <p>All default methods forward the event to {@link #onUnknownEvent(IHealthEvent)}. This means
 * that an implementation should override these default methods to provide a functional handler.
 */
public interface IDatastoreHealthEventHandler extends IHealthEventHandler {

  /**
   * Called when a datastore transaction is started.
   *
   * @param t The {@link DatastoreTransactionStarted} it received.
   */
  default void onDatastoreTransactionStarted(final DatastoreTransactionStarted t) {
    // Falls back to onUnknownEvent, so a handler that overrides only some event methods still
    // receives every datastore event. What then happens depends on its onUnknownEvent.
    onUnknownEvent(t);
  }

  /**
   * Called when a datastore transaction is committed.
   *
   * @param t The {@link DatastoreTransactionCommitted} it received.
   */
  default void onDatastoreTransactionCommitted(final DatastoreTransactionCommitted t) {
    // Same fallback as for started events. An implementation must override this method to react to
    // commits.
    onUnknownEvent(t);
  }

  /**
   * Represents a datastore health event.
   *
   * <p>An {@link IDatastoreHealthEvent} is an immutable object.
   *
   * <p>Implementations of this interface are expected to call the appropriate method of the {@link
   * IDatastoreHealthEventHandler} to notify that an event that occurs in the underlying datastore.
   */
  interface IDatastoreHealthEvent extends IHealthEvent {

    @Override
    default void accept(final IHealthEventHandler handler) {
      // Second step of a double dispatch. A handler that is not a datastore handler gets the event
      // through onUnknownEvent instead of failing on a cast.
      if (handler instanceof IDatastoreHealthEventHandler) {
        final IDatastoreHealthEventHandler datastoreHealthEventHandler =
            (IDatastoreHealthEventHandler) handler;
        // Resolves to the overload taking IDatastoreHealthEventHandler, so each concrete event
        // chooses its own callback.
        accept(datastoreHealthEventHandler);
      } else {
        handler.onUnknownEvent(this);
      }
    }

    /**
     * Notifies a given {@link IDatastoreHealthEventHandler} that this event occurred.
     *
     * @param handler The {@link IDatastoreHealthEventHandler} to be notified.
     */
    void accept(IDatastoreHealthEventHandler handler);
  }
}
