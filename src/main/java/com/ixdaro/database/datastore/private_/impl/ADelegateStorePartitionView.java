/*
 * Forwards every IStorePartitionView call to a wrapped view unchanged, giving subclasses a base
 * where they override only the calls whose behaviour they alter. The partition id, records,
 * references, indexes, task submission and workload pool all come straight from the underlying
 * view, so a wrapper reports the same partition as the view it wraps.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;

import java.util.concurrent.ForkJoinTask;

/**
 * Skeleton implementation of a delegating {@link IStorePartitionView}.
 *
 */
public abstract class ADelegateStorePartitionView implements IStorePartitionView {

	/** The underlying partition view. */
	protected final IStorePartitionView underlying;

	/**
	 * Constructor.
	 *
	 * @param underlying The partition view to delegate to.
	 */
	protected ADelegateStorePartitionView(final IStorePartitionView underlying) {
		this.underlying = underlying;
	}

	@Override
	public int getPartitionId() {
		return this.underlying.getPartitionId();
	}

	@Override
	public void submitTask(final ForkJoinTask<?> task) {
		// The task runs wherever the underlying view schedules it; the wrapper adds no work of its
		// own around it.
		this.underlying.submitTask(task);
	}

	@Override
	public IRecordSetView getRecords() {
		return this.underlying.getRecords();
	}

	@Override
	public IConcreteReference getConcreteReference(final int index) {
		return this.underlying.getConcreteReference(index);
	}

	@Override
	public int getReferenceCount() {
		return this.underlying.getReferenceCount();
	}

	@Override
	public IUniqueRecordIndex[] getUniqueIndexes() {
		// The wrapper makes no copy of the index arrays, so it returns exactly what the underlying
		// view hands out.
		return this.underlying.getUniqueIndexes();
	}

	@Override
	public ISecondaryRecordIndex[] getSecondaryIndexes() {
		return this.underlying.getSecondaryIndexes();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return this.underlying.getMixedWorkloadPool();
	}

}
