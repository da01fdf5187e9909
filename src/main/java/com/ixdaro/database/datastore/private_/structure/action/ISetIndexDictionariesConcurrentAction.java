package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;

import java.util.function.Supplier;

/**
 * Sets the dictionaries of an index from reference metadata and a dictionary factory, both
 * obtained through suppliers.
 */
public interface ISetIndexDictionariesConcurrentAction extends IUpdateIndexAction {

	/**
	 * @return supplier of metadata of reference fields of index
	 */
	public Supplier<IReferenceMetadata> getReferenceMetadata();

	/**
	 * @return the dictionary factories of index fields
	 */
	public Supplier<IPartitionDictionaryFactory> getDictionaryFactory();

}
