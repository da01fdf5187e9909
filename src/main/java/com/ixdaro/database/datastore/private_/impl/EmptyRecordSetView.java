/*
 * Implements a record set with no rows that still carries a record format. Size is zero and
 * existence checks are false; anything that addresses a specific row throws
 * IndexOutOfBoundsException, scans only signal completion to the procedure, and value lookups
 * return empty bitmaps. Comparing against a previous version reports every row of that version as
 * deleted.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Arrays;
import java.util.Set;

/**
 * Empty implementation of the {@link IRecordSetView} interface.
 *
 *
 */
public class EmptyRecordSetView implements IRecordSetView {

    /** The record format */
    protected final IRecordFormat format;

    /**
     * Constructor.
     *
     * @param recordFormat The record format.
     */
    public EmptyRecordSetView(final IRecordFormat recordFormat) {
        this.format = recordFormat;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return this.format;
    }

    @Override
    public IRecordReader read(final int row) {
        // Every row index is out of range in an empty set, including 0.
        throw new IndexOutOfBoundsException("Empty set. Got: " + row);
    }

    @Override
    public boolean exists(final int row) {
        return false;
    }

    @Override
    public int getNextValidRow(final int row) {
        // Row navigation throws rather than returning a sentinel, so a caller stepping through
        // rows has to stop on size zero first.
        throw new IndexOutOfBoundsException("Empty set. Got: " + row);
    }

    @Override
    public int getPreviousValidRow(final int row) {
        throw new IndexOutOfBoundsException("Empty set. Got: " + row);
    }

    @Override
    public void scan(final IRecordProcedure procedure) {
        // complete is still called so the procedure ends exactly as it would after scanning a set
        // with no matches.
        procedure.complete();
    }

    @Override
    public void scan(final IRecordProcedure procedure, final IBitmap filteredRows) {
        // The filter is ignored since there are no rows for it to select.
        procedure.complete();
    }

    @Override
    public void scanNonNull(
            final IRecordProcedure procedure,
            final int selectedField,
            final IBitmap filteredRows
    ) {
        procedure.complete();
    }

    @Override
    public void findRowsFromVersion(
            final long previousEpoch,
            final IStorePartitionVersion previousVersion,
            final IStorePartitionUpdate storePartitionUpdate
    ) {
        // With no rows now, every row of the previous version is reported deleted; previous rows
        // 0, 3 and 7 give three recordDeleted calls.
        previousVersion.getRecords().scan((row, record) -> {
            storePartitionUpdate.recordDeleted(row);
            return true;
        });
    }

    @Override
    public IBitmap findRowsEqualTo(
            final int fieldIndex,
            final Object value,
            final IBitmap filter,
            final int limit
    ) {
        // A fresh empty bitmap is returned whatever the filter or limit.
        return ResultMerger.createEmptyBitmap();
    }

    /**
     * The caller's result bitmap is left as it was, since no row can match.
     */
    @Override
    public void findRowsEqualTo(final int fieldIndex, final Object value, final IBitmap filter, final IBitmap result) {
        // nothing to do
    }

    @Override
    public IBitmap findRowsInSet(
            final int fieldIndex,
            final Set<Object> values,
            final IBitmap filter,
            final int limit
    ) {
        return ResultMerger.createEmptyBitmap();
    }

    @Override
    public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
        // Any row index is out of range, so no dictionary codes can be read.
        throw new IndexOutOfBoundsException("Empty set. Got: " + row);
    }

    @Override
    public void transfer(
            final int[] fromRows,
            final int[] fromFields,
            final IWritableRecordBlock<?> toRecords,
            final int[] toFields,
            final int numRows
    ) {
        // This throws even when numRows is 0, because the count is not checked before failing.
        throw new IndexOutOfBoundsException("Empty set. Got: " + Arrays.toString(fromRows));
    }

}
