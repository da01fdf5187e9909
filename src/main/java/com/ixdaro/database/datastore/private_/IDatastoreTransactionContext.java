package com.ixdaro.database.datastore.private_;

import java.util.List;

/**
 * Context used by stores/partitions to access other stores.
 */
public interface IDatastoreTransactionContext extends IDatastoreView {

    /**
     * Get the max id of the stores in the datastore
     *
     * @return max id of current stores
     */
    int getMaxStoreId();

	/**
	 * Get a store by name
	 *
	 * @param storeName the name of the store
	 * @return the store
	 */
	IMultiVersionStore getStore(String storeName);


    /**
     * Get a store by id
     *
     * @param storeId the id of the store
     * @return the store
     */
    IMultiVersionStore getStore(int storeId);

    /**
     * Get the stores that are referencing the given store
     *
     * @param storeName name of the store referenced
     * @return A list of stores referencing this store
     */
    List<IMultiVersionStore> getReferencingStores(String storeName);

	/**
	 * Returns the partitions associated with the given store.
	 * Does Not create any Transactions
	 *
	 * @param storeName the name of the store
	 * @return a list of partitions, each represented by an {@link IStorePartitionView} instance
	 */
	default List<? extends IStorePartitionView> getPartitionsWithoutCreatingTransactions(final String storeName) {
		// The default simply calls getPartitions. An implementation whose getPartitions creates
		// transactions must override this method to keep the no-transaction contract.
		return getPartitions(storeName);
	}
}
