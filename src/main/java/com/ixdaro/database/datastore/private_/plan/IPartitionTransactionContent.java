package com.ixdaro.database.datastore.private_.plan;

import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/** Transaction logic associates updates to tasks having to be executed in a partition thread pool. This interface exposes the steps and data used to update one partition. */
public interface IPartitionTransactionContent extends ITransactionContent {
	/** Get the thread pool dedicated to the targeted partition */
	public IMixedWorkloadPool getPartitionPool();
	
	/** Get the id of the partition targeted by this object */
	public int getPartitionId();

	/**
	 * Creates a new reader to look at the content of this object.
	 *
	 * @return a new reader to look at the content of this object.
	 */
	IPartitionTransactionContentReader createReader();

	/**
	 * Publishes all the events to listeners.
	 *
	 * @param listeners The selection listeners to receive the events.
	 * @param parent    A parent task. Sub-tasks are computed as children of it.
	 */
	void publishToListeners(Collection<? extends IAsyncCompositeSelectionListener> listeners, CountedCompleter<?> parent);
}
