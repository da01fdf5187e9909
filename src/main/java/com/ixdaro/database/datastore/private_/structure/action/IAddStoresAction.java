package com.ixdaro.database.datastore.private_.structure.action;

/**
 * Action to add stores to the datastore.
 */
public interface IAddStoresAction extends IUpdateAction {

	
}
