package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;

import java.util.function.Supplier;

/**
 * Action to set a new reference in the datastore.
 */
public interface IInitializeReferenceAction extends IUpdateStoreAction {
	
	/**
	 * @return the name of the store in which the reference is initialized
	 */
	@Override
	public String getStoreName();
	
	/**
	 * @return the name of the reference being initialized
	 */
	public String getReferenceName();
	
	/**
	 * @return supplier of the metadata representing the reference which is initialized 
	 */
	public Supplier<IReferenceMetadata> getReferenceMetadata();
	
}
