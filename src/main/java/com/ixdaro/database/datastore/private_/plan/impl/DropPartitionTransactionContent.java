package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IDroppedRecordStream;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContentReader;
import com.ixdaro.database.datastore.private_.record.flatten.impl.RecordFlattener;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.concurrency.internal.impl.ICompleterChain;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * An implementation of {@link IPartitionTransactionContent} that holds the dropped records
 */
public class DropPartitionTransactionContent extends APartitionTransactionContent {

    /**
     * The partition to drop
     */
    protected final IPair<List<int[]>, IStorePartitionVersion> droppedPartition;

    /**
     * The flattener for the dropped records
     */
    protected final RecordFlattener droppedRecordsFlattener;

    /**
     * Create a {@link DropPartitionTransactionContent}.
     *
     * @param previousView
     *            A {@link IDatastoreView} instance that describes the state of the data before the
     *            transaction
     * @param storeName
     *            The name of the store owning this partition
     * @param partitionId
     *            The id of this partition
     * @param selectionId
     *            The id of the selection this content applies to
     * @param format
     *            The format of the records created by this transaction
     * @param flatteningInstructions
     *            The instructions used to flatten the records
     * @param droppedPartition
     *            The partition to drop
     */
    public DropPartitionTransactionContent(
            IDatastoreView previousView,
            String storeName,
            int partitionId,
            int selectionId,
            IRecordFormat format,
            int[] flatteningInstructions,
            IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
        // The pool comes from the dropped partition version, so publishing runs on the pool of the
        // partition being dropped. droppedPartition and its right side must not be null, since
        // both are dereferenced here before any field is set.
        super(storeName, partitionId, selectionId, format, droppedPartition.getRight().getMixedWorkloadPool());

        this.droppedPartition = droppedPartition;
        // The flattener is built on the view from before the transaction, so the dropped records
        // are read as they were before they were removed.
        this.droppedRecordsFlattener = RecordFlattener.forPartition(
                previousView,
                storeName,
                partitionId,
                flatteningInstructions,
                format);
    }

    @Override
    public IPartitionTransactionContentReader createReader() {
        // Every call builds a new reader, and that reader scans the dropped partition again in its
        // constructor. The caller owns the reader and must close it.
        return new DropPartitionTransactionContentReader(
                partitionId,
                selectionId,
                format,
                droppedRecordsFlattener,
                droppedPartition);
    }

    @Override
    public CountedCompleter<Void> createPublishTask(
            final Collection<? extends IAsyncCompositeSelectionListener> listeners,
            final CountedCompleter<?> parent) {
        // The returned task completes into the parent
        parent.addToPendingCount(1);
        // The parent's pending count was raised above, so the caller must run the returned task.
        // If the task never completes, the parent never completes either.
        return new CancellableCountedCompleter<Void>(parent) {

            private static final long serialVersionUID = 60001L;
            IPartitionTransactionContentReader reader;

            @Override
            protected void computeSafely() {
                // The reader is created when the task runs rather than when it is built, so the
                // partition scan happens on the worker thread. Both completion handlers close it.
                this.reader = createReader();

                final IDroppedRecordStream droppedContentStream = this.reader.getDroppedContentStream();

                // A null stream means the partition had no rows to drop. In that case no chain is
                // built and no pending count is added, so the task completes at once and listeners
                // are never notified.
                if (droppedContentStream != null) {
                    final List<int[]> dropConditionFields = droppedContentStream.getDropConditionFields();

                    final CountedCompleter<?> chain =
                            CompleterChain.from(this)
                            .doWhile(new ICompleterChain.ICompleterWhileLoop() {

                                /* The buffer used to stream the records */
                                private IWritableRecordBlock<IRecordReader> recordsBuffer;


                                @Override
                                public boolean runIteration(
                                        final CancellableCountedCompleterWithChildren<?> completer) {
                                    // The buffer is kept in a field so that each iteration can
                                    // pass back the one from the previous iteration.
                                    this.recordsBuffer = reuseOrCreateRecordBuffer(
                                            reader,
                                            this.recordsBuffer);
                                    // The return value is the number of records placed in the
                                    // buffer. Zero means the stream is exhausted.
                                    final int nbAddedRecords = droppedContentStream.transfer(this.recordsBuffer);

                                    // fire the partitionDropped event only if some records are actually pushed on the other end of the stream
                                    if (nbAddedRecords > 0) {
                                        for (final IAsyncCompositeSelectionListener listener : listeners) {
                                            // Every listener receives the same buffer, the drop
                                            // condition fields and the loop's completer for this
                                            // iteration.
                                            listener.partitionDroppedAsync(getSelectionId(), getPartitionId(), dropConditionFields, this.recordsBuffer, completer);
                                        }

                                        // Returning true asks for another iteration. The loop ends
                                        // on the first transfer that adds no record.
                                        return true;
                                    }

                                    return false;
                                }
                            })
                            .buildChain();

                    // The chain completes into this task
                    addToPendingCount(1);

                    // The chain starts on the current thread rather than being forked.
                    chain.compute();
                }
            }

            @Override
            protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
                // This runs after the chain, which completes into this task, has finished. The
                // dropped stream is therefore released only after every batch has been handed to
                // the listeners.
                reader.close();
                super.onRegularCompletion(caller);
            }

            @Override
            public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
                if (reader != null) {
                    reader.close();
                }
                return super.onExceptionalCompletion(ex, caller);
            }
        };
    }

}
