package com.ixdaro.database.datastore.private_.structure.action;

/**
 * Action to update an existing index in the datastore.
 */
public interface IUpdateIndexesAction extends IUpdateStoreAction { 
	
}
