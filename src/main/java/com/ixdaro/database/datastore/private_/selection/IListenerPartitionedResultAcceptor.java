package com.ixdaro.database.datastore.private_.selection;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;

/**
 * {@link IPartitionedResultAcceptor} which provides the {@link IAsyncCompositeSelectionListener}.
 */
public interface IListenerPartitionedResultAcceptor extends IPartitionedResultAcceptor {

  /**
   * Provides access to the listener to call.
   * 
   * @return The {@link IAsyncCompositeSelectionListener} to notify.
   */
  IAsyncCompositeSelectionListener getListener();
}
