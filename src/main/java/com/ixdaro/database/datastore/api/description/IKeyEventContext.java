package com.ixdaro.database.datastore.api.description;

import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

/**
 * Context associated to a key event.
 *
 */
public interface IKeyEventContext {

	/**
	 * Return the name of the store.
	 *
	 * @return The name of the store.
	 */
	String getStoreName();

	/**
	 * Return the key fields of the store.
	 *
	 * @return The key fields on which the event occurred.
	 */
	int[] getKeyFields();

	/**
	 * Returns the identifier of the partition where the event occurred.
	 *
	 * @return The identifier of the partition where the event occurred.
	 */
	int getPartitionId();

	/**
	 * Returns the dictionary provider to convert the content of the event.
	 *
	 * @return The dictionary provider to convert the content of the event.
	 */
	IDictionaryProvider getDictionaryProvider();

	/**
	 * Returns the name of a field, provided its index.
	 *
	 * @param fieldIndex
	 *            the index of the field in the record representation
	 * @return the associate column name.
	 */
	String getFieldName(final int fieldIndex);

}
