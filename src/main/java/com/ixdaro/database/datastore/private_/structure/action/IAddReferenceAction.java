package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;

import java.util.function.Supplier;

/**
 * getStoreName is redeclared only to state that it names the store holding the new reference.
 */
public interface IAddReferenceAction extends IUpdateStoreAction {

	/**
	 * @return the name of the store in which the reference is added
	 */
	@Override
	public String getStoreName();
	
	/**
	 * @return the name of the reference being added
	 */
	public String getReferenceName();
	
	/**
	 * @return a supplier of the metadata representing the reference to be added 
	 */
	public Supplier<IReferenceMetadata> getReferenceMetadata();
	
}
