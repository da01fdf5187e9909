package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.function.IntUnaryOperator;

/**
 * Action to rebuild dictionaries of new fields in an index.
 */
public interface IRebuildIndexDictionaryAction extends IUpdateIndexAction {
	
	/**
	 * @return the type of the index being updated
	 */
	public IInternalDatastoreStructure.IndexType getIndexType();
	
	/**
	 * @param newFieldsCount number of added fields in dictionary
	 * @return the dictionary new fields of the index
	 */
	public IWritableDictionary<?> getNewDictionary(int newFieldsCount);
	
	/**
	 * @param field name of the field in which we do not rebuild the dictionary
	 * @return an int mapper which helps to create field transformer in the index
	 */
	public IntUnaryOperator createFieldTransformer(String field);
	
}
