package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

/**
 * Action to add/remove some fields of the dictionary of a target store.  
 */
public interface IRebindTargetDictionaryAction extends IUpdateStoreAction {

	/**
	 * @return the name of the source store in which the reference is added
	 */
	@Override
	public String getStoreName();
	
	/**
	 * @return the name of the reference being updated
	 */
	public String getReferenceName();
	
	/**
	 * @param newFieldsCount number of added fields in dictionary
	 * @return the updated dictionary of target store fields 
	 */
	public IWritableDictionary<?> getNewDictionary(int newFieldsCount);
	
}
