package com.ixdaro.database.datastore.internal.selection;

import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;

/**
 * Exceptions handler for exceptions thrown by listeners.
 */
public interface IListenersExceptionsHandler {

  /**
   * Handles an exception thrown by a listener.
   *
   * @param listener the listener that failed
   * @param error the exception that the listener threw
   */
  void handle(IAsyncCompositeSelectionListener listener, Throwable error);

}
