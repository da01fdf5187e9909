/*
 * Resolves stores and their partitions for a datastore transaction by delegating store lookup to a
 * multi-version schema. For partition access it prefers the store's open transaction when there is
 * one and otherwise reads the store's most recent version. Referencing stores are found through
 * the incoming edges of the schema's store graph.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.IStoreTransaction;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation of the {@link IDatastoreTransactionContext}.
 *
 *
 */
public class DatastoreTransactionContext implements IDatastoreTransactionContext {

    protected final MultiVersionDatastoreSchema schema;

    /**
     * Constructor.
     *
     * @param schema The {@link MultiVersionDatastoreSchema}.
     */
    public DatastoreTransactionContext(
            final MultiVersionDatastoreSchema schema
    ) {
        this.schema = schema;
    }

    @Override
    public int getMaxStoreId() {
        // Gives -1 when the metadata reports no max store id, so a loop from 0 up to this value
        // runs zero times.
        return schema.getMetadata().getMaxStoreId().orElse(-1);
    }

    @Override
    public IMultiVersionStore getStore(final String name) {
        return this.schema.getStore(name);
    }

    @Override
    public IMultiVersionStore getStore(final int id) {
        return this.schema.getStore(id);
    }

    @Override
    public IStorePartitionView getPartition(final String storeName, final int partitionId) {
        final IMultiVersionStore mvStore = this.getStore(storeName);
        final IStoreTransaction storeTransaction = mvStore.getTransaction();
        // When the store has no transaction, the partition comes from its most recent version
        // instead.
        return storeTransaction == null
                ? mvStore.getMostRecentVersion().getPartition(partitionId)
                : storeTransaction.getPartition(partitionId);
    }

    @Override
    public List<IStorePartitionView> getPartitions(final String storeName) {
        final IMultiVersionStore mvStore = this.getStore(storeName);
        final IStoreTransaction storeTx = mvStore.getTransaction();

        // Both branches build the list from partition 0 up to the max partition id of whichever
        // source is chosen.
        if (storeTx == null) {
            final IStoreVersion latest = mvStore.getMostRecentVersion();
            return IDatastoreView.collectPartitions(
                    latest.getMaxPartitionId(),
                    latest::getPartition
            );
        } else {
            return IDatastoreView.collectPartitions(
                    storeTx.getMaxPartitionId(),
                    storeTx::getPartition
            );
        }
    }

    @Override
    public List<IStorePartitionView> getPartitionsWithoutCreatingTransactions(final String storeName) {
        final IMultiVersionStore mvStore = this.getStore(storeName);

        final IStoreTransaction storeTx = mvStore.getTransaction();

        if (storeTx == null) {
            final IStoreVersion latest = mvStore.getMostRecentVersion();
            return IDatastoreView.collectPartitions(
                    latest.getMaxPartitionId(),
                    latest::getPartition
            );
        } else {
            // Unlike getPartitions, each partition is read through
            // getPartitionWithoutCreatingTransaction; the no-transaction branch is the same.
            return IDatastoreView.collectPartitions(
                    storeTx.getMaxPartitionId(),
                    storeTx::getPartitionWithoutCreatingTransaction
            );
        }
    }

    @Override
    public List<IMultiVersionStore> getReferencingStores(final String storeName) {
        // Each key of the incoming edge map is the name of a store referencing storeName, resolved
        // back to its multi-version store by name.
        return this.schema
                .getStoreGraph()
                .getEdgesTo(storeName)
                .keySet()
                .stream()
                .map(this::getStore)
                .collect(Collectors.toList());
    }

}
