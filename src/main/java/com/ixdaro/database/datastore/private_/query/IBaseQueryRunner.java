package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStore;

/**
 * Find a store during a transaction to perform various actions on it or perform queries.
 */
public interface IBaseQueryRunner {
	
	/**
	 * Flush every store
	 */
	void flush();
	
	/**
	 * @return the view associated with this transaction wrapper
	 */
	IDatastoreView getView();
	
	/**
	 * Get the store whose name is specified.
	 * @param storeName the store's name
	 * @return the store
	 */
	IStore<?> getStore(final String storeName);
	
}
