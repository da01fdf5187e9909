package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelThreadPool;
import com.ixdaro.tech.concurrency.internal.util.AAsyncConsumer;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * Allowing to process {@code T} objects to update a given partition.
 *
 */
public abstract class APartitionUpdateConsumer<T> extends AAsyncConsumer<T> {

    /** The size of the translation blocks */
    protected static final int BLOCK_SIZE = 1024;

    /** The stream to update */
    protected final IStorePartitionUpdate targetPartitionUpdate;

    /** The pool associated to the targeted partition */
    protected final IMixedWorkloadPool pool;

    /**
     * Default constructor
     *
     * @param completer             A parent task to properly propagate exceptions
     * @param targetPartitionUpdate The partition update to apply on the targeted partition
     * @param pool                  The pool associated to the targeted partition
     */
    protected APartitionUpdateConsumer(
            CountedCompleter<?> completer,
            IStorePartitionUpdate targetPartitionUpdate,
            IMixedWorkloadPool pool) {
        // Every consumer uses the fixed block size of 1024. The completer is the parent through
        // which failures propagate.
        super(completer, BLOCK_SIZE);
        this.targetPartitionUpdate = targetPartitionUpdate;
        this.pool = pool;
    }

    /**
     * Submits or forks the given task on the transaction pool of the partition targeted by this consumer.
     */
    @Override
    protected void forkOrSubmitTask(ForkJoinTask<?> task) {
        // The target is always this partition's transaction pool, whatever pool the calling thread
        // belongs to.
        VallarelThreadPool.submitOrFork(this.pool.getTransactionPool(), task);
    }
}
