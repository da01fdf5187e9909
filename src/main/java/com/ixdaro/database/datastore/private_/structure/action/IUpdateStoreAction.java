package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.datastore.internal.IStoreMetadata;

import java.util.function.Supplier;

/**
 * Action to perform an update on a store in the datastore.
 */
public interface IUpdateStoreAction extends IUpdateAction {
	
	/**
	 * @return the name of the store
	 */
	public String getStoreName();
	
	/**
	 * @return the metadata of the store
	 */
	public Supplier<IStoreMetadata> getStoreMetadata();
	
}
