package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.ExceptionInterruptor;

import java.util.concurrent.CountedCompleter;

/**
 * Error interceptor that customizes the behavior for the completer of 1..n acknowledging the fact
 * that the {@link #listener} has encountered an error.
 *
 * <p>Depending on the value {@link IAsyncCompositeSelectionListener#onSelfFailure(Throwable)}
 * returns:
 *
 * <ul>
 *   <li><b>When not <code>null</code></b>: The listening process that fails with the given error is
 *       deemed fatal for the caller of the listening method because it involves the data
 *       ingestion. The exception is therefore rethrown (with {@link #getCompleter()} colored by the
 *       error of this completer's computation).
 *   <li><b>When <code>null</code></b>: The listening process that failed with the given error is
 *       considered local to the dependent components of the datastores, and not fatal to its
 *       ingestion. The error is therefore handed to the {@link #listenersExceptionsHandler}.
 * </ul>
 */
class CompleterErrorInterceptor<T> extends CancellableCountedCompleter<T> {

  private static final long serialVersionUID = 56L;

  /** The listener of the completer that will be acknowledged regarding an exception */
  protected final transient IAsyncCompositeSelectionListener listener;

  /** The handler of the error when onSelfFailure does not rethrow the exception */
  protected final IListenersExceptionsHandler listenersExceptionsHandler;

  /**
   * Constructor.
   *
   * @param completer the parent completer, if any
   * @param listener the listener
   * @param listenersExceptionsHandler the handler of error when the listener does not handle the
   *     exception internally.
   */
  public CompleterErrorInterceptor(
      CountedCompleter<?> completer,
      IAsyncCompositeSelectionListener listener,
      IListenersExceptionsHandler listenersExceptionsHandler) {
    super(completer, new ExceptionInterruptor());
    this.listenersExceptionsHandler = listenersExceptionsHandler;
    this.listener = listener;
  }

  /**
   * This completer does no work of its own. It exists for the exceptional-completion hook that
   * runs when a child fails.
   */
  @Override
  protected void computeSafely() throws Throwable {
    // nothing to do
  }

  @Override
  public boolean onExceptionalCompletion(Throwable completerError, CountedCompleter<?> caller) {
    try {
      final Exception le = this.listener.onSelfFailure(completerError);
      if (le != null) {
        // The failure is fatal: propagate the listener's exception to the parent completer
        propagateError(le);
        // Returning true lets CountedCompleter also propagate the exception up the completer
        // chain.
        return true;
      } else {
        this.listenersExceptionsHandler.handle(this.listener, completerError);
        // Returning false stops propagation, so a non-fatal listener error does not fail the data
        // ingestion.
        return false;
      }
    } catch (Throwable handlerError) {
      propagateError(handlerError);
      return true;
    }
  }

  /**
   * Propagates an error to the parent completer, by cancelling it when it is cancellable and by
   * completing it exceptionally otherwise.
   *
   * @param ex Error to complete the parent with.
   */
  protected void propagateError(Throwable ex) {
    // A cancellable parent is cancelled so its other pending work can stop; any other parent is
    // completed exceptionally.
    if (getCompleter() instanceof CancellableCountedCompleter) {
      ((CancellableCountedCompleter<?>) getCompleter())
          .cancel(ex);
    } else {
      getCompleter().completeExceptionally(ex);
    }
  }
}
