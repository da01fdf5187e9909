package com.ixdaro.database.datastore.internal.dictionary;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

/**
 * Provider of dictionaries based on the store and field that they encode.
 */
public interface ISchemaDictionaryProvider {

	/**
	 * Returns the dictionary used for a field of a given store
	 *
	 * @param storeId
	 *            the id of the store
	 * @param fieldId
	 *            the id of the field
	 * @return the dictionary of the field
	 */
	IDictionary<Object> getDictionary(final int storeId, final int fieldId);

	/**
	 * Returns the dictionary used for a field of a given store
	 *
	 * @param storeName
	 *            the name of the store
	 * @param fieldName
	 *            the name of the field
	 * @return the dictionary of the field
	 */
	default IDictionary<Object> getDictionary(final String storeName, final String fieldName) {
		// Wraps the names into a StoreField. That overload calls this one back through
		// field.getStore() and field.getName(), so an implementation must override at least one of
		// the two.
		return getDictionary(new StoreField(storeName, fieldName));
	}

	/**
	 * Returns the dictionary used for a field.
	 * 
	 * @param field
	 *            the store and field based on which the dictionary should be retrieved
	 * @return the dictionary of the field
	 */
	default IDictionary<Object> getDictionary(final StoreField field) {
		// This resolves to the name-based overload, which calls back into this method unless an
		// implementation overrides one of them.
		return getDictionary(field.getStore(), field.getName());
	}

	/**
	 * Returns the dictionaries used for each field of a given store
	 *
	 * @param storeId
	 *            the id of the store
	 * @return the dictionaries of the fields in the store
	 */
	IDictionaryProvider getStoreDictionaries(final String storeId);
}
