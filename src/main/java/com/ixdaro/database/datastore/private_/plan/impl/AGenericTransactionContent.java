package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.plan.ITransactionContent;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * {@link AGenericTransactionContent} represents the internal content of a datastore transaction, holding the format,
 * the selection id and the flattening instructions used to read the records of the impacted partitions.
 *
 */
public abstract class AGenericTransactionContent implements ITransactionContent {

    /**
     * Format of the impacted partition
     */
    protected final IRecordFormat format;
    /**
     * The selection Id
     */
    protected final int selectionId;

    /** The read instructions */
    protected final int[] flatteningInstructions;

    /**
     * @param format
     *            The format to read the records in
     * @param selectionId
     *            The selection id
     * @param flatteningInstructions
     *            Instructions defining how to read records out of the impacted partition.
     */
    protected AGenericTransactionContent(
            IRecordFormat format,
            int selectionId,
            int[] flatteningInstructions) {
        super();
        this.format = format;
        this.selectionId = selectionId;
        // The array is kept as given, not copied, so the caller must not modify it after passing
        // it in.
        this.flatteningInstructions = flatteningInstructions;
    }

    /**
     * Same value as the one passed to the constructor; it is never reassigned.
     */
    @Override
    public int getSelectionId() {
        return this.selectionId;
    }

}
