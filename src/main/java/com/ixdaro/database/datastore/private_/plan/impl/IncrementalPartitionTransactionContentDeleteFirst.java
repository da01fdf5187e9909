package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.plan.IDroppedRecordStream;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContentReader;
import com.ixdaro.database.datastore.private_.plan.IRecordStream;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * An implementation of {@link IPartitionTransactionContent} that holds the added, deleted and updated records of a specific
 * partition denoted by its partition id, publishing the deleted records before the added ones.
 */
public class IncrementalPartitionTransactionContentDeleteFirst extends AIncrementalPartitionTransactionContent {

    /**
     * Create a {@link IncrementalPartitionTransactionContentDeleteFirst}.
     *
     * @param previousView
     *            A {@link IDatastoreView} instance that describes the state of the data before the
     *            transaction
     * @param newView
     *            A {@link IDatastoreView} instance that describes the state of the data <b>including</b> the
     *            transaction's modifications
     * @param storeName
     *            The name of the store owning this partition
     * @param partitionId
     *            The id of this partition
     * @param selectionId
     *            The id of the selection this content applies to
     * @param partitionForAddedRecords
     *            The {@link IStorePartitionView} instance matching this partition worth of added records
     * @param partitionForRemovedRecords
     *            The {@link IStorePartitionView} instance matching this partition worth of deleted records
     * @param flatteningInstructions
     *            The instructions used to flatten the records
     * @param format
     *            The format of the records created by this transaction
     * @param partitionUpdate
     *            The {@link IStorePartitionUpdate} instance holding the modified rows of this partition
     */
    public IncrementalPartitionTransactionContentDeleteFirst(
            IDatastoreView previousView,
            IDatastoreView newView,
            String storeName,
            int partitionId,
            int selectionId,
            IStorePartitionView partitionForAddedRecords,
            IStorePartitionView partitionForRemovedRecords,
            final int[] flatteningInstructions,
            IRecordFormat format,
            IMixedWorkloadPool partitionPool,
            IStorePartitionUpdate partitionUpdate,
            IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
        // Added and removed records come from two separate partition views, one read for each
        // direction.
        super(
                previousView,
                newView,
                storeName,
                partitionId,
                selectionId,
                partitionForAddedRecords,
                partitionForRemovedRecords,
                flatteningInstructions,
                format,
                partitionPool,
                partitionUpdate,
                droppedPartition);
    }

    @Override
    public CountedCompleter<Void> createPublishTask(
            final Collection<? extends IAsyncCompositeSelectionListener> listeners,
            final CountedCompleter<?> parent) {
        // The returned task completes into the parent
        parent.addToPendingCount(1);
        // The parent's pending count was raised above, so the returned task must be run for the
        // parent to complete.
        return new CancellableCountedCompleter<Void>(parent) {

            private static final long serialVersionUID = 60001L;
            IPartitionTransactionContentReader reader;

            @Override
            protected void computeSafely() {
                // The reader is created when the task runs. Both completion handlers close it.
                this.reader = createReader();

                final IDroppedRecordStream droppedContentStream = this.reader.getDroppedContentStream();
                final IRecordStream addedRecordsStream = this.reader.getAddedRecordsStream();
                final IRecordStream deletedRecordsStream = this.reader.getDeletedRecordsStream();
                final IPair<IRecordStream, IRecordStream> updatedRecordsStream = this.reader.getUpdatedRecordsStreams();

                // When every stream is null, nothing is chained and no pending count is added, so
                // the task completes without notifying listeners.
                if (droppedContentStream != null || addedRecordsStream != null || deletedRecordsStream != null || updatedRecordsStream != null) {
                    // Steps run in registration order. Unlike
                    // IncrementalPartitionTransactionContent, deleted records are published before
                    // added and updated ones, so listeners see every removal before any addition
                    // in this partition. The buffers are shared across the steps.
                    final CompleterChain chain = (CompleterChain) CompleterChain.from(this);

                    // Record buffers shared by the publish tasks
                    @SuppressWarnings({ "unchecked" })
                    final IWritableRecordBlock<IRecordReader>[] buffers = ArrayUtil.genericArray(
                            new IWritableRecordBlock[] { this.reader.createRecordBlock(), null });

                    // 1 - Dropped records
                    createDropPublishTask(chain, listeners, this.reader, buffers);

                    // 2 - Deleted records
                    createDeletePublishTask(chain, listeners, this.reader, buffers);

                    // 3 - Added records
                    createAddPublishTask(chain, listeners, this.reader, buffers);

                    // 4 - Updated records
                    createUpdatePublishTask(chain, listeners, this.reader, buffers);


                    // Build the chain
                    final CountedCompleter<?> chainResult = chain.buildChain();

                    // The chain completes into this task
                    addToPendingCount(1);

                    // Execute the chain
                    chainResult.compute();
                }
            }

            @Override
            protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
                // When done publishing all the tasks, close the reader
                this.reader.close();

                // By the time this runs, every chained publish step has completed into this task,
                // so closing the reader cannot cut short a step that is still streaming.
                super.onRegularCompletion(caller);
            }

            @Override
            public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
                if (this.reader != null) {
                    this.reader.close();
                }

                return super.onExceptionalCompletion(ex, caller);
            }
        };
    }
}
