package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.plan.IRecordStream;
import com.ixdaro.database.datastore.private_.record.flatten.IRecordFlattener;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * Base stream that reads records through a flattener. Once hasSomethingToRead is false, transfer
 * returns 0 without calling doTransfer.
 */
public abstract class ARecordsStream implements IRecordStream {

    /** Flattener used when extracting records. */
    protected final IRecordFlattener recordFlattener;

    protected ARecordsStream(IRecordFlattener recordFlattener) {
        super();
        this.recordFlattener = recordFlattener;
    }

    /**
     * @return {@code true} iff some records should still be returned for this stream.
     */
    public abstract boolean hasSomethingToRead();

    @Override
    public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer) {
        int readRecordsNumber = 0;
        // The guard means doTransfer is never called on an exhausted stream. A result of 0 is the
        // end signal that the publishing loops stop on.
        if (hasSomethingToRead()) {
            // There is something to return
            readRecordsNumber = doTransfer(recordsBuffer);
        }
        return readRecordsNumber;
    }

    /**
     * Copies records from this stream to {@code recordsBuffer}.
     *
     * @param recordsBuffer The storage area for the records read from the records partition.
     * @return The number of read records.
     */
    protected abstract int doTransfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer);
}
