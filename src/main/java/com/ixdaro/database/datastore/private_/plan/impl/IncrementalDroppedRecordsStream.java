package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.plan.IDroppedRecordStream;
import com.ixdaro.database.datastore.private_.record.flatten.IRecordFlattener;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * An implementation of {@link IDroppedRecordStream} that uses a provided {@link IRecordFlattener} instance and the rows
 * of the dropped records.
 */
public class IncrementalDroppedRecordsStream extends IncrementalRecordsStream implements IDroppedRecordStream {

    /**
     * These fields are stored as given and returned unchanged to listeners with each published
     * batch.
     */
    protected final List<int[]> dropConditionFields;

    /**
     * Creates a {@link IncrementalDroppedRecordsStream}.
     *
     * @param recordFlattener
     *            The {@link IRecordFlattener} to use for this {@link IRecordStream}
     * @param validRows
     *            The valid rows to get records from
     * @param dropConditionFields
     *            The fields of the drop condition
     */
    public IncrementalDroppedRecordsStream(
            IRecordFlattener recordFlattener,
            TIntList validRows,
            List<int[]> dropConditionFields) {
        // Row iteration and flattening are left entirely to the base stream. This class only adds
        // the drop condition fields.
        super(recordFlattener, validRows);
        this.dropConditionFields = dropConditionFields;
    }

    @Override
    public List<int[]> getDropConditionFields() {
        return this.dropConditionFields;
    }
}
