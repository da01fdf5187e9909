package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.query.ISelectedStore;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

/**
 * Default implementation of {@link ISelectedStore}
 */
public class SelectedStore implements ISelectedStore {

    /** Store selected */
    protected final IStoreMetadata store;

    /** Id of the fields selected */
    protected final TIntList storeFields;

    /**
     * Id where we want the store fields to be written in the record to use.
     */
    protected final TIntList targetFields;

    /**
     * True when this store has been marked, false otherwise
     */
    protected boolean marked;

    /**
     * Constructor
     *
     * @param store store selected
     */
    public SelectedStore(IStoreMetadata store) {
        this.store = store;
        // Initial capacity is half the store's field count; the lists grow beyond it. For example,
        // 10 fields gives a capacity of 5.
        final int approxSize = store.getStoreFormat().getRecordFormat().getFieldCount() / 2;
        // Integer.MIN_VALUE is the Trove no-entry value for this list.
        this.storeFields = new TIntArrayList(approxSize, Integer.MIN_VALUE);
        this.targetFields = new TIntArrayList(approxSize, Integer.MIN_VALUE);
    }

    @Override
    public IStoreMetadata getStore() {
        return this.store;
    }

    @Override
    public void addSelectedField(String fieldName, int targetIndex) {
        final int fieldIndex = store.getFieldIndex(fieldName);

        // Assertions only run with -ea. Without it, an unknown field name adds -1 to the store
        // fields.
        assert fieldIndex != -1 : "The selection should have been validated before";

        // Both lists stay parallel: entry i of the store fields is written to entry i of the
        // target fields.
        storeFields.add(fieldIndex);
        targetFields.add(targetIndex);

    }

    @Override
    public int[] getStoreFields() {
        // Builds a new array on every call.
        return this.storeFields.toArray();
    }

    @Override
    public int[] getTargetFields() {
        return this.targetFields.toArray();
    }

    @Override
    public void mark() {
        // Marking is one-way; nothing in this class clears it.
        this.marked = true;
    }

    @Override
    public boolean isMarked() {
        return this.marked;
    }

}
