package com.ixdaro.database.datastore.private_.plan;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;

import gnu.trove.set.TIntSet;

import java.util.concurrent.CountedCompleter;

/** Object defining an operation to execute in a datastore transaction. */
public interface ITransactionOperation {
    /** Get the name of this transaction operation. */
    public String getName();

    /**
     * Performs asynchronously the update of several partitions of a store.
     *
     * @param parent the parent task of the subtask.
     * @param partitionIds the ids of the partitions to update.
     * @param previousVersion the previous version of the datastore (before the transaction).
     */
    void performAsync(CountedCompleter<?> parent, TIntSet partitionIds, IDatastoreSchemaVersion previousVersion);

}
