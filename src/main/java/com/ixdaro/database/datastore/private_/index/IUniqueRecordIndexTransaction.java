package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A transaction managing indexing rows, records or keys into a {@link IUniqueRecordIndex unique record index}.
 *
 */
public interface IUniqueRecordIndexTransaction extends IRecordIndexTransaction, IUniqueRecordIndex {
    /**
     * Indexes the given {@link IRecordReader record} values as the specified {@code row}.
     *
     * @param record The {@link IRecordReader record} to index the {@code row} to.
     * @param row The row corresponding to the given {@link IRecordReader record}.
     * @return The previous row corresponding to these keys.
     */
    int index(final IRecordReader record, final int row);

    /**
     * Indexes the given key as the specified {@code row}.
     *
     * @param key The key entries corresponding to the record to index the {@code row} to.
     * @param row The row corresponding to the given key.
     * @return The previous row corresponding to these keys.
     */
    int index(final int[] key, final int row);

    /**
     * Removes the indexed {@code row} from the {@link IUniqueRecordIndexTransaction index}.
     *
     * @param record The {@link IRecordReader record} to deindex the {@code row} from.
     */
    void remove(final IRecordReader record);

    /**
     * Removes the indexed {@code row} from the {@link IUniqueRecordIndexTransaction index}.
     *
     * @param key The key entries corresponding to the record to deindex the {@code row} from.
     */
    void remove(final int[] key);

}
