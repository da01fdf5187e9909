package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IDroppedRecordStream;
import com.ixdaro.database.datastore.private_.plan.IRecordStream;
import com.ixdaro.database.datastore.private_.record.flatten.impl.RecordFlattener;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * An implementation of {@link IPartitionTransactionContentReader} that is backed by a {@link IDroppedRecordStream} instance
 * to transmit the records of a dropped partition
 */
public class DropPartitionTransactionContentReader extends APartitionTransactionContentReader {

    /**
     * The stream of dropped records
     */
    protected final IDroppedRecordStream droppedPartitionContentStream;

    /**
     * The partition to drop
     */
    protected final IPair<List<int[]>, IStorePartitionVersion> droppedPartition;

    /**
     * The rows of the records being dropped
     */
    protected final TIntList droppedRows;

    /**
     * Creates a {@link DropPartitionTransactionContentReader}.
     *
     * @param partitionId
     *            The id of the modified partition
     * @param selectionId
     *            The id of the modified selection
     * @param format
     *            The format of the records created by this transaction
     * @param droppedRecordsFlattener
     *            The flattener initialized to flatten the dropped records
     * @param droppedPartition
     *            The partition to drop
     */
    public DropPartitionTransactionContentReader(
            int partitionId,
            int selectionId,
            IRecordFormat format,
            RecordFlattener droppedRecordsFlattener, IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
        super(partitionId, selectionId, format);

        // The rows are scanned once, eagerly, in the constructor. An empty result means there is
        // nothing to publish for this partition.
        this.droppedRows = IncrementalPartitionTransactionContentReader.scanDroppedPartition(droppedPartition.getRight().getRecords());
        // A null stream, rather than an empty one, tells publishers to skip the drop entirely.
        // close() checks for this null.
        this.droppedPartitionContentStream = this.droppedRows.isEmpty() ?
                null :
                    new IncrementalDroppedRecordsStream(droppedRecordsFlattener, this.droppedRows, droppedPartition.getLeft());

        this.droppedPartition = droppedPartition;
    }

    /**
     * A drop produces only dropped records, so the added, deleted and updated streams are always
     * null. Publishers test for null to skip them.
     */
    @Override
    public IRecordStream getAddedRecordsStream() {
        return null;
    }

    @Override
    public IRecordStream getDeletedRecordsStream() {
        return null;
    }

    @Override
    public IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams() {
        return null;
    }

    @Override
    public IDroppedRecordStream getDroppedContentStream() {
        return this.droppedPartitionContentStream;
    }

    @Override
    public void close() {
        // When no rows were found there is no stream, so there is nothing to release.
        if (this.droppedPartitionContentStream != null) {
            this.droppedPartitionContentStream.close();
        }
    }

    @Override
    protected int getDefaultBlockSize() {
        // This sets the default size of the record blocks created by this reader: 1024.
        return 1024;
    }
}
