package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContentReader;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.block.ChunkSetRecordBlock;

/**
 * Generic implementation of {@link IPartitionTransactionContentReader}, handling the creation of
 * {@link IWritableRecordBlock}.
 *
 * @see IPartitionTransactionContentReader
 */
public abstract class APartitionTransactionContentReader implements IPartitionTransactionContentReader {

    /**
     * The ID of the partition.
     */
    protected final int partitionId;
    /**
     * The ID of the selection.
     */
    protected final int selectionId;

    /**
     * The format of the store targeted by this transaction content.
     */
    protected final IRecordFormat format;


    /**
     * @param partitionId The ID of the partition.
     * @param selectionId The transaction ID affecting that partition.
     * @param format      The format of the records persisted in this partition.
     */
    protected APartitionTransactionContentReader(
            int partitionId,
            int selectionId,
            IRecordFormat format) {
        super();
        this.partitionId = partitionId;
        this.selectionId = selectionId;
        this.format = format;
    }


    /**
     * Gets the block size to start with.
     *
     * @return The block size to start with.
     */
    protected abstract int getDefaultBlockSize();

    @Override
    public IWritableRecordBlock<IRecordReader> createRecordBlock() {
        // The starting size comes from the subclass.
        return createRecordBlock(getDefaultBlockSize());
    }

    @Override
    public IWritableRecordBlock<IRecordReader> createRecordBlock(int size) {
        // Each call allocates a new block in this partition's format, so blocks are never shared
        // between callers.
        return new ChunkSetRecordBlock(this.format, size);
    }

}
