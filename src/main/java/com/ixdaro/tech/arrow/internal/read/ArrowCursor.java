/*
 * Walks an Arrow record block row by row: the position starts before the first row, and each
 * successful next moves it forward one row. getCurrentRow and getRecord read the row at the
 * current position, but only after next has succeeded at least once. Closing the cursor closes the
 * block's vector schema root.
 */
package com.ixdaro.tech.arrow.internal.read;

import com.ixdaro.tech.arrow.internal.read.record.ArrowRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.cursor.ACursor;

/**
 * Implementation of {@link ACursor} for {@link ArrowRecordBlock arrow based records}.
 */
public class ArrowCursor extends ACursor {
    /** Record block */
    protected final ArrowRecordBlock records;

    /** Current position */
    protected int position;

    /**
     * Constructor.
     *
     * @param records arrow record block
     */
    public ArrowCursor(final ArrowRecordBlock records) {
        this.records = records;
        // The value -1 means no row is selected yet, so the first successful next lands on row 0
        // and ensureNext can detect reads made before any next.
        this.position = -1;
    }

    @Override
    public boolean hasNext() {
        return this.position + 1 < this.records.size();
    }

    @Override
    public boolean next() {
        // For a block of 3 rows, three calls move the position to 0, 1 and 2; the fourth call
        // returns false and leaves the position on row 2.
        if (this.position + 1 < this.records.size()) {
            this.position++;
            return true;
        }
        return false;
    }

    @Override
    public int getCurrentRow() {
        ensureNext();
        return this.position;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return this.records.getRecordFormat();
    }

    @Override
    public IRecordReader getRecord() {
        ensureNext();
        return this.records.getRecord(this.position);
    }

    @Override
    public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows) {
        throw new UnsupportedOperationException("Cannot transfer cursor based on Arrow");
    }

    /**
     * Ensures {@link #next()} has been called previously, throwing an {@link IllegalStateException}.
     */
    protected void ensureNext() {
        // On an empty block, next never succeeds and the position stays at -1, so every read
        // throws here.
        if (this.position == -1) {
            throw new IllegalStateException("next should have been called");
        }
    }

    @Override
    public void close() {
        // This closes the whole vector schema root, not just this cursor's view, so the block's
        // vectors should not be read after close.
        this.records.getVectorSchemaRoot().close();
    }

}
