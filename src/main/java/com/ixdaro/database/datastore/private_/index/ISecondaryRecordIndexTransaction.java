package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A transaction managing indexing rows or records into a {@link ISecondaryRecordIndex secondary record index}.
 *
 */
public interface ISecondaryRecordIndexTransaction extends IRecordIndexTransaction, ISecondaryRecordIndex {

    /**
     * Indexes the given record values for the specified {@code row} in the {@link ISecondaryRecordIndexTransaction index}.
     *
     * @param recordReader The record to index the {@code row} to.
     * @param row The row corresponding to the record value.
     */
    void index(final IRecordReader recordReader, final int row);

    /**
     * Removes the indexed {@code row} from  the {@link ISecondaryRecordIndexTransaction index}.
     *
     * @param recordReader The record to deindex the {@code row} from.
     * @param row The row to remove the record from.
     */
    void remove(final IRecordReader recordReader, final int row);

}
