package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.plan.IDroppedRecordStream;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContentReader;
import com.ixdaro.database.datastore.private_.plan.IRecordStream;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.record.flatten.impl.RecordFlattener;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.transaction.impl.TransactionalStorePartitionView;
import com.ixdaro.tech.chunks.api.table.IUnnamedColumnarTable;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.block.FilteredRecordBlock;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Representation of the content of a transaction for a given partition.
 * <p>
 * Its main purpose is to make appliers independent from the format of the underlying partition thanks to record
 * flatteners built for the added, removed and dropped records.
 *
 */
public abstract class AIncrementalPartitionTransactionContent extends APartitionTransactionContent {

    /**
     * The view of a partition for the removed records.
     */
    protected final IStorePartitionView partitionForRemovedRecords;

    /**
     * Flattener used to provide a transient flattened version of the records of this partition, in the state they took
     * after the considered datastore transaction.
     */
    protected final RecordFlattener addedRecordsFlattener;

    /**
     * Flattener used to provide a transient flattened version of the records of this partition, in the state they took
     * before the considered datastore transaction.
     */
    protected final RecordFlattener removedRecordsFlattener;


    /**
     * Flattener used to provide a transient flattened version of the dropped records of this partition, in the state they took
     * before the considered datastore transaction.
     */
    protected final RecordFlattener droppedRecordsFlattener;

    /** The data about the update */
    protected final IStorePartitionUpdate partitionUpdate;

    /** The description of the partition being dropped (if a partition is being dropped). */
    protected final IPair<List<int[]>, IStorePartitionVersion> droppedPartition;

    /**
     * Standard constructor, using a {@link TransactionalStorePartitionView view} of a partition for the added records
     * and the most recent version of the partition for the removed records.
     *
     * @param previousView          The datastore before the transaction
     * @param newView               The datastore after the transaction has been applied
     * @param storeName             The store being updated by this transaction
     * @param partitionId           The partition being updated by the transaction
     * @param selectionId           The transaction identifier
     * @param partition             The partition which has been updated
     * @param flatteningInstructions The instructions to give access to partition fields
     * @param format                The store format of the updated store
     * @param partitionPool         The pool dedicated to the partition which is being updated by this
     *                              transaction
     * @param partitionUpdate       the data about the update it-self (Which offsets were added or removed).
     * @param droppedPartition      The description of the partition being dropped, or {@code null}
     */
    protected AIncrementalPartitionTransactionContent(
            IDatastoreView previousView,
            IDatastoreView newView,
            String storeName,
            int partitionId,
            int selectionId,
            IMultiVersionStorePartition partition,
            int[] flatteningInstructions,
            IRecordFormat format,
            IMixedWorkloadPool partitionPool,
            IStorePartitionUpdate partitionUpdate,
            IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
        // Added records are read through a transactional view over the new datastore, removed
        // records through the partition's most recent version. The new view here is never null, so
        // the added-records flattener is always built on this path.
        this(
                previousView,
                newView,
                storeName,
                partitionId,
                selectionId,
                new TransactionalStorePartitionView(newView, partition),
                partition.getMostRecentVersion(),
                flatteningInstructions,
                format,
                partitionPool,
                partitionUpdate,
                droppedPartition);
    }

    /**
     * Standard constructor.
     *
     * @param previousView          The datastore before the transaction
     * @param newView               The datastore after the transaction has been applied
     * @param storeName             The store being updated by this transaction
     * @param partitionId           The partition being updated by the transaction
     * @param selectionId           The transaction identifier
     * @param partitionForAddedRecords   The partition which has been updated (with this transaction applied)
     * @param partitionForRemovedRecords The version of the partition which has been updated (before this transaction
     *                                   has been applied)
     * @param flatteningInstructions The instructions to give access to partition fields
     * @param format                The store format of the updated store
     * @param partitionPool         The pool dedicated to the partition which is being updated by this
     *                              transaction
     * @param partitionUpdate       the data about the update it-self (Which offsets were added or removed).
     * @param droppedPartition      The description of the partition being dropped, or {@code null}
     */
    protected AIncrementalPartitionTransactionContent(
            IDatastoreView previousView,
            IDatastoreView newView,
            String storeName,
            int partitionId,
            int selectionId,
            IStorePartitionView partitionForAddedRecords,
            IStorePartitionView partitionForRemovedRecords,
            int[] flatteningInstructions,
            IRecordFormat format,
            IMixedWorkloadPool partitionPool,
            IStorePartitionUpdate partitionUpdate,
            IPair<List<int[]>, IStorePartitionVersion> droppedPartition
    ) {
        super(
                storeName,
                partitionId,
                selectionId,
                format,
                partitionPool);

        this.droppedPartition = droppedPartition;
        // Built only when a dropped partition is described. It reads the previous datastore
        // because the dropped records are those that existed before the transaction.
        this.droppedRecordsFlattener = droppedPartition != null ?
                RecordFlattener.forPartition(
                        previousView,
                        storeName,
                        partitionId,
                        flatteningInstructions,
                        format
                ) :
                null;

        this.partitionUpdate = partitionUpdate;

        this.partitionForRemovedRecords = partitionForRemovedRecords;
        // The added-records view is only tested for null and is not stored. The flattener itself
        // reads the new datastore.
        this.addedRecordsFlattener =
                partitionForAddedRecords != null
                        ? RecordFlattener.forPartition(
                                newView,
                                storeName,
                                partitionId,
                                flatteningInstructions,
                                format)
                        : null;
        // Removed records are flattened from the previous datastore, so they show their values
        // from before the transaction.
        this.removedRecordsFlattener =
                partitionForRemovedRecords != null
                        ? RecordFlattener.forPartition(
                                previousView,
                                storeName,
                                partitionId,
                                flatteningInstructions,
                                format)
                        : null;
    }

    @Override
    public IPartitionTransactionContentReader createReader() {
        // Every call builds a new reader over the same flatteners and partition update. Each
        // publication should use its own reader, since a reader's data is meant to be consumed
        // once.
        return new IncrementalPartitionTransactionContentReader(
                this.addedRecordsFlattener,
                this.removedRecordsFlattener,
                this.droppedRecordsFlattener,
                this.partitionId,
                this.selectionId,
                this.format,
                this.partitionUpdate,
                this.droppedPartition);
    }

    /**
     * Create a task to publish to all given listeners all the dropped records in the given partition reader.
     *
     * @param chain     The chain to add completable subtasks to.
     * @param listeners The listeners, in order, to receive the records in that order.
     * @param reader    The reader producing values to publish.
     * @param buffers   An array in which the underlying buffer for the reuse of buffers will be stored.
     */
    protected void createDropPublishTask(
            CompleterChain chain,
            Collection<? extends IAsyncCompositeSelectionListener> listeners,
            IPartitionTransactionContentReader reader,
            IWritableRecordBlock<IRecordReader>[] buffers) {
        // A null stream means nothing is dropped, and no step is added to the chain.
        final IDroppedRecordStream droppedContentStream = reader.getDroppedContentStream();

        if (droppedContentStream != null) {

            // Read once, outside the loop, so every batch passes listeners the same condition
            // fields.
            final List<int[]> dropConditionFields = droppedContentStream.getDropConditionFields();
            chain.doWhile(completer -> {
                // A null or immutable buffer is replaced by a new block from the reader. A block
                // that was made immutable after being handed to listeners is therefore never
                // cleared and refilled here.
                final IWritableRecordBlock<IRecordReader> buffer = reuseOrCreateRecordBuffer(reader, buffers[0]);
                buffers[0] = buffer; // In case it was filled the "current" buffer has changed
                final int nbCopied = droppedContentStream.transfer(buffer);
                // Zero copied records means the stream is exhausted. Returning false ends the
                // repetition, and listeners never receive an empty block.
                if (nbCopied > 0) {
                    // All listeners get the same buffer instance and the same completer, in the
                    // iteration order of the collection.
                    for (final IAsyncCompositeSelectionListener listener : listeners) {
                        listener.partitionDroppedAsync(
                                this.getSelectionId(),
                                this.getPartitionId(),
                                dropConditionFields,
                                buffer,
                                completer);
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Create a task to publish to all given listeners all the added records in the given partition reader.
     *
     * @param chain     The chain to add completable subtasks to.
     * @param listeners The listeners, in order, to receive the records in that order.
     * @param reader    The reader producing values to publish.
     * @param buffers   An array in which the underlying buffer for the reuse of buffers will be stored.
     */
    protected void createAddPublishTask(
            CompleterChain chain,
            Collection<? extends IAsyncCompositeSelectionListener> listeners,
            IPartitionTransactionContentReader reader,
            IWritableRecordBlock<IRecordReader>[] buffers) {
        // A null stream means there are no added records, and no step is added to the chain.
        final IRecordStream addedRecordsStream = reader.getAddedRecordsStream();

        if (addedRecordsStream != null) {
            chain.doWhile(completer -> {
                final IWritableRecordBlock<IRecordReader> buffer = reuseOrCreateRecordBuffer(reader, buffers[0]);
                buffers[0] = buffer; // In case it was filled the "current" buffer has changed
                // Each pass empties the shared buffer before refilling it, so a batch holds only
                // the records of that pass.
                final int nbCopied = addedRecordsStream.transfer(buffer);
                if (nbCopied > 0) {
                    for (final IAsyncCompositeSelectionListener listener : listeners) {
                        listener.recordsAddedAsync(this.getSelectionId(), this.getPartitionId(), buffer, completer);
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Create a task to publish to all given listeners all the deleted records in the given partition reader.
     *
     * @param chain     The chain to add completable subtasks to.
     * @param listeners The listeners, in order, to receive the records in that order.
     * @param reader    The reader producing values to publish.
     * @param buffers   An array in which the underlying buffer for the reuse of buffers will be stored.
     */
    protected void createDeletePublishTask(
            CompleterChain chain,
            Collection<? extends IAsyncCompositeSelectionListener> listeners,
            IPartitionTransactionContentReader reader,
            IWritableRecordBlock<IRecordReader>[] buffers) {
        // A null stream means there are no deleted records, and no step is added to the chain.
        final IRecordStream deletedRecordsStream = reader.getDeletedRecordsStream();

        if (deletedRecordsStream != null) {
            chain.doWhile(completer -> {
                final IWritableRecordBlock<IRecordReader> buffer = reuseOrCreateRecordBuffer(reader, buffers[0]);
                buffers[0] = buffer; // In case it was filled the "current" buffer has changed
                // Zero copied records means the stream is exhausted; returning false then stops
                // this step.
                final int nbCopied = deletedRecordsStream.transfer(buffer);
                if (nbCopied > 0) {
                    for (final IAsyncCompositeSelectionListener listener : listeners) {
                        listener.recordsDeletedAsync(this.getSelectionId(), this.getPartitionId(), buffer, completer);
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Create a task to publish to all given listeners all the changed records in the given partition reader.
     *
     * @param chain     The chain to add completable subtasks to.
     * @param listeners The listeners, in order, to receive the records in that order.
     * @param reader    The reader producing values to publish.
     * @param buffers   An array in which the underlying buffer for the reuse of buffers will be stored.
     */
    protected void createUpdatePublishTask(
            CompleterChain chain,
            Collection<? extends IAsyncCompositeSelectionListener> listeners,
            IPartitionTransactionContentReader reader,
            IWritableRecordBlock<IRecordReader>[] buffers) {
        // The pair holds new values on the left and old values on the right.
        final IPair<IRecordStream, IRecordStream> updatedRecordsStream = reader.getUpdatedRecordsStreams();

        if (updatedRecordsStream != null) {
            final IRecordStream newUpdatedRecordsStream = updatedRecordsStream.getLeft();
            final IRecordStream oldUpdatedRecordsStream = updatedRecordsStream.getRight();
            chain.doWhile(completer -> {
                // This step uses two buffer slots, index 0 for new values and index 1 for old
                // values. The buffers array must therefore have at least two entries.
                final IWritableRecordBlock<IRecordReader> newBuffer = reuseOrCreateRecordBuffer(reader, buffers[0]);
                buffers[0] = newBuffer; // In case it was filled the "current" buffer has changed
                final int nbCopiedNew = newUpdatedRecordsStream.transfer(newBuffer);
                if (nbCopiedNew > 0) {
                    // Copying data for old values
                    final IWritableRecordBlock<IRecordReader> oldBuffer = reuseOrCreateRecordBuffer(reader, buffers[1]);
                    buffers[1] = oldBuffer;
                    // The count is ignored. The old stream must yield records in step with the new
                    // one, because the blocks are compared by position.
                    oldUpdatedRecordsStream.transfer(oldBuffer);

                    // Formating
                    final IPair<IRecordBlock<IRecordReader>, IRecordBlock<IRecordReader>> recordsToPublish =
                            filterUpdateBlocks(newBuffer, oldBuffer);

                    // Publishing if there is something relevant to publish.
                    if (recordsToPublish.getRight().size() != 0 && recordsToPublish.getLeft().size() != 0) {
                        for (final IAsyncCompositeSelectionListener listener : listeners) {
                            // The old-values block is passed before the new-values block. A batch
                            // whose records are all unchanged publishes nothing, but the loop
                            // still goes on to the next batch.
                            listener.recordsUpdatedAsync(
                                    this.getSelectionId(),
                                    this.getPartitionId(),
                                    recordsToPublish.getRight(),
                                    recordsToPublish.getLeft(),
                                    completer);
                        }
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Filter final blocks to make sure that we only publish events as official updates if there is something relevant.
     * <p>
     * As soon as a record is found identical in the old and new blocks, the blocks are filtered to keep only the
     * positions at which the old and new records differ.
     *
     * @param newValues a columnar (or row) record block containing the new values of the updated records.
     * @param oldValues a columnar (or row) record block containing the old values of the updated records.
     * @return a pair of filter updated record blocks, in the order {@code <new, old>}
     */
    protected IPair<IRecordBlock<IRecordReader>, IRecordBlock<IRecordReader>> filterUpdateBlocks(
            IRecordBlock<IRecordReader> newValues,
            IRecordBlock<IRecordReader> oldValues) {

        // Example: old [a,b,c,d] and new [a,x,c,y] give valid indexes [1,3]. If no pair is
        // identical, the blocks are returned unfiltered. If every pair is identical, both filtered
        // blocks are empty.
        IRecordReader recordAfter;
        IRecordReader recordBefore;
        final Iterator<IRecordReader> itOld = oldValues.iterator();
        final Iterator<IRecordReader> itNew = newValues.iterator();
        IRecordBlock<IRecordReader> filteredRecordsBuffer;
        IRecordBlock<IRecordReader> filteredOldValuesRecordBuffer;
        TIntArrayList validIndexes = null;
        int idx = 0;
        // Iteration stops at the end of the shorter block. Positions past it are kept only when no
        // identical pair was found, because the blocks are then returned as they are.
        while (itOld.hasNext() && itNew.hasNext()) {

            recordBefore = itOld.next();
            recordAfter = itNew.next();

            // A missing record on either side is reported as an error naming the partition and
            // store, rather than being skipped.
            if (recordBefore == null) {
                throw new NullPointerException(MessageUtil.formMessage(
                        "Record before is null in partition {0} of store {1}",
                        this.partitionUpdate.getPartitionId(),
                        this.partitionUpdate.getStoreName()));
            }

            if (recordAfter == null) {
                throw new NullPointerException(MessageUtil.formMessage(
                        "Record after is null in partition {0} of store {1}",
                        this.partitionUpdate.getPartitionId(),
                        this.partitionUpdate.getStoreName()));
            }

            // Two records count as unchanged exactly when equals returns true for them.
            if (recordBefore.equals(recordAfter)) {
                // The index list is created lazily at the first identical pair. It is back-filled
                // with every earlier position, since all of those differed.
                if (validIndexes == null) {
                    validIndexes = new TIntArrayList();
                    for (int j = 0; j < idx; j++) {
                        validIndexes.add(j);
                    }
                }

            } else if (validIndexes != null) {
                validIndexes.add(idx);
            }
            idx++;
        }

        // Checked only when assertions are enabled; without them, row blocks are filtered the same
        // way.
        assert
        oldValues instanceof IUnnamedColumnarTable && newValues instanceof IUnnamedColumnarTable :
                "We really expect to have columnar tables here, otherwise pivot is going to be slow. Was " + oldValues + " and " + newValues;

        if (validIndexes != null) {
            // There is something to filter
            filteredOldValuesRecordBuffer = FilteredRecordBlock.create(oldValues, validIndexes);
            filteredRecordsBuffer = FilteredRecordBlock.create(newValues, validIndexes);
        } else {
            // Nothing to filter
            filteredOldValuesRecordBuffer = oldValues;
            filteredRecordsBuffer = newValues;
        }
        // Returned in the order new then old, matching the left and right of the update streams.
        return new Pair<>(filteredRecordsBuffer, filteredOldValuesRecordBuffer);
    }

}
