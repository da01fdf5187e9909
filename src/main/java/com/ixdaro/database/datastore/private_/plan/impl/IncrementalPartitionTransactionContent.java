package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IDroppedRecordStream;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContentReader;
import com.ixdaro.database.datastore.private_.plan.IRecordStream;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * An implementation of {@link IPartitionTransactionContent} that holds the modified records of a specific
 * partition denoted by its partition id.
 */
public class IncrementalPartitionTransactionContent extends AIncrementalPartitionTransactionContent {

    /**
     * Create a {@link IncrementalPartitionTransactionContent}.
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
     * @param partition
     *            The {@link IMultiVersionStorePartition} instance holding the added records
     * @param flatteningInstructions
     *            The instructions used to flatten the records
     * @param format
     *            The format of the records created by this transaction
     * @param partitionUpdate
     *            The {@link IStorePartitionUpdate} instance holding the modified rows of this partition
     */
    public IncrementalPartitionTransactionContent(
            IDatastoreView previousView,
            IDatastoreView newView,
            String storeName,
            int partitionId,
            int selectionId,
            IMultiVersionStorePartition partition,
            final int[] flatteningInstructions,
            IRecordFormat format,
            IMixedWorkloadPool partitionPool,
            IStorePartitionUpdate partitionUpdate,
            IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
        super(
                previousView,
                newView,
                storeName,
                partitionId,
                selectionId,
                partition,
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
        // The parent's pending count was raised above, so the caller must run the returned task or
        // the parent will never complete.
        return new CancellableCountedCompleter<Void>(parent) {

            private static final long serialVersionUID = 60001L;
            IPartitionTransactionContentReader reader;

            @Override
            protected void computeSafely() {
                // The reader is created when the task runs, and it is closed by whichever
                // completion handler fires.
                this.reader = createReader();

                final IDroppedRecordStream droppedContentStream = this.reader.getDroppedContentStream();
                final IRecordStream addedRecordsStream = this.reader.getAddedRecordsStream();
                final IRecordStream deletedRecordsStream = this.reader.getDeletedRecordsStream();
                final IPair<IRecordStream, IRecordStream> updatedRecordsStream = this.reader.getUpdatedRecordsStreams();

                // When every stream is null, no chain is built and no pending count is added. The
                // task then completes immediately without notifying any listener.
                if (droppedContentStream != null || addedRecordsStream != null || deletedRecordsStream != null || updatedRecordsStream != null) {
                    // Publish steps run in the order they are registered below: drops, then
                    // additions, then updates, then deletions. The two-element buffer array is
                    // shared between them.
                    final CompleterChain chain = (CompleterChain) CompleterChain.from(this);

                    // Record buffers shared by the publish tasks
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    final IWritableRecordBlock<IRecordReader>[] buffers =
                    new IWritableRecordBlock[] { this.reader.createRecordBlock(), null };

                    // 1 - Dropped records
                    createDropPublishTask(chain, listeners, this.reader, buffers);

                    // 2 - Added records
                    createAddPublishTask(chain, listeners, this.reader, buffers);

                    // 3 - Updated records
                    createUpdatePublishTask(chain, listeners, this.reader, buffers);

                    // 4 - Deleted records
                    createDeletePublishTask(chain, listeners, this.reader, buffers);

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

                // The reader is closed before the completion is passed up. computeSafely has
                // always set it by this point, because it runs before any regular completion.
                super.onRegularCompletion(caller);
            }

            @Override
            public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
                // The reader is null when the failure happened before or during createReader.
                if (this.reader != null) {
                    this.reader.close();
                }

                return super.onExceptionalCompletion(ex, caller);
            }
        };
    }
}
