package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.function.Supplier;

/**
 * Index that associates a single row to a key. Typically used for keys that consist of several fields that must
 * uniquely identify a row.
 *
 */
public interface IUniqueRecordIndex {
    /** @see ISecondaryRecordIndex#NO_KEY */
    int NO_KEY = ISecondaryRecordIndex.NO_KEY;

    /**
     * Integer representing the absence of row from the {@link IUniqueRecordIndex index}.
     */
    int NO_ROW = Integer.MAX_VALUE;

    /**
     * Returns the field positions of the record that are indexed by this index.
     *
     * @return An array of field positions.
     */
    int[] getFieldPositions();

    /**
     * Returns the row associated to the given {@link IRecordReader record}.
     *
     * @param recordReader The {@link IRecordReader record} containing the values to look the row up with.
     * @return The row associated to the {@link IRecordReader record} or {@link #NO_ROW}
     * if no row is associated to it.
     */
    int getRow(final IRecordReader recordReader);

    /**
     * Returns the row associated to the given key.
     *
     * @param key The key corresponding to the value searched in the index.
     * @return The row associated to the key or {@link #NO_ROW} if no row is associated to it.
     */
    int getRow(final int[] key);

    /**
     * Returns the row associated to the given key.
     *
     * @param key The key corresponding to the value searched in the index.
     * @return The row associated to the key or {@link #NO_ROW} if no row is associated to it.
     */
    int getRow(final int key);

    /**
     * Fetches the row associated to the given key in a bitmap.
     *
     * @param key The key corresponding to the value searched in the index.
     * @param result The result supplier.
     */
    void fetchRow(final int[] key, final Supplier<IBitmap> result);

}
