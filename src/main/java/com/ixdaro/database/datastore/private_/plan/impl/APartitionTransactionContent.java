package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContent;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContentReader;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Logger;

/**
 * Representation of the content of a transaction for a given partition.
 * <p>
 * It holds the store, partition, selection, format and pool of the partition update, and publishes its events to
 * listeners in the partition pool.
 *
 */
public abstract class APartitionTransactionContent implements IPartitionTransactionContent {

    /**
     * Static class logger
     */
    protected static final Logger logger = Logger.getLogger(APartitionTransactionContent.class.getName());

    /**
     * The name of the store being updated by this transaction.
     */
    protected final String storeName;

    /**
     * The ID of the partition being updated by the transaction
     */
    protected final int partitionId;

    /**
     * The transaction ID.
     */
    protected final int selectionId;

    /**
     * Format of the record in this transaction content.
     */
    protected final IRecordFormat format;

    /**
     * The pool responsible for executing all the tasks of this transaction for this partition.
     */
    protected final IMixedWorkloadPool partitionPool;

    /**
     * @param storeName             The store being updated by this transaction
     * @param partitionId           The partition being updated by the transaction
     * @param selectionId           The transaction identifier
     * @param format                The record format
     * @param partitionPool         The pool dedicated to the partition which is being updated by this
     *                              transaction
     */
    protected APartitionTransactionContent(
            String storeName,
            int partitionId,
            int selectionId,
            IRecordFormat format,
            IMixedWorkloadPool partitionPool
    ) {
        super();
        this.storeName = storeName;
        this.partitionId = partitionId;
        this.selectionId = selectionId;
        this.format = format;
        this.partitionPool = partitionPool;
    }

    @Override
    public Collection<Integer> getAvailablePartitionIds() {
        // This content covers exactly one partition.
        return Collections.singleton(this.partitionId);
    }

    @Override
    public IPartitionTransactionContent getPartitionContent(int partitionId) {

        // This content only holds its own partition
        if (partitionId != this.partitionId) {
            // Any other partition id is not part of this content.
            return null;
        }
        return this;
    }

    @Override
    public IMixedWorkloadPool getPartitionPool() {
        return this.partitionPool;
    }

    @Override
    public int getPartitionId() {
        return this.partitionId;
    }

    @Override
    public int getSelectionId() {
        return this.selectionId;
    }

    /**
     * Creates the task that publishes the events to listeners.
     *
     * @param listeners The listeners receiving the events in the order they have to be called.
     * @param parent    Optional parent task for this task.
     * @return The Internal logic that will execute in the partition thread pool.
     */
    public abstract CountedCompleter<Void> createPublishTask(
            Collection<? extends IAsyncCompositeSelectionListener> listeners,
            CountedCompleter<?> parent);

    @Override
    public void publishToListeners(
            Collection<? extends IAsyncCompositeSelectionListener> listeners,
            CountedCompleter<?> parent) {

        // The task is created before the pool check, so both paths run the same task.
        final CountedCompleter<Void> publishTask = createPublishTask(listeners, parent);
        final ForkJoinPool targetPool = getPartitionPool().getTransactionPool();
        final ForkJoinPool currentPool = ForkJoinTask.getPool();

        // When the caller is already running in the partition's transaction pool, the task runs
        // inline in the calling thread.
        if (currentPool == targetPool) {
            publishTask.compute();
        } else {
            logger.warning(MessageUtil.formMessage(
                    "[PartitionContent {0}]: publishing to listeners {1} with a wrong thread pool. This may result in a deadlock",
                    this,
                    listeners));
            // Otherwise the task is handed to the partition pool, and this method returns without
            // waiting for it.
            targetPool.submit(publishTask);
        }
    }

    /**
     * Gets a buffer suitable to be filled by the given reader.
     *
     * @param reader        A reader associated with this object.
     * @param recordsBuffer A buffer which may be re-used.
     * @return A buffer suitable to be filled by the given reader.
     */
    protected static IWritableRecordBlock<IRecordReader> reuseOrCreateRecordBuffer(
            IPartitionTransactionContentReader reader,
            IWritableRecordBlock<IRecordReader> recordsBuffer) {
        // Only a non-null, mutable buffer is reused, and it is cleared first. Anything else gets a
        // new block of the reader's default size.
        if (recordsBuffer != null && !recordsBuffer.isImmutable()) {
            recordsBuffer.clear();
            return recordsBuffer;
        } else {
            return reader.createRecordBlock();
        }
    }
}
