package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.datastore.private_.structure.graph.IndexKey;

/**
 * Action to update indexes and rebuild the index dictionary.
 */
public interface IUpdateIndexAction extends IUpdateStoreAction {
	
	/**
	 * @return the index key representing the index being updated
	 */
	public IndexKey getIndexKey();
	
	/**
	 * @return the name of the store to which the index being updated belongs 
	 */
	@Override
	public default String getStoreName() {
		// By default the store comes from the index key, so the action and its index always name
		// the same store.
		return getIndexKey().getStore();
	}
	
}
