package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;

import java.util.List;
import java.util.OptionalInt;

/**
 * Represents the metadata of a datastore schema.
 */
public interface IDatastoreSchemaMetadata {

	/**
	 * Returns the number of stores.
	 *
	 * @return the number of stores
	 */
	int getStoreCount();

	/**
	 * Returns the maximum store numeric id, if any.
	 *
	 * @return the maximum store numeric id or empty
	 */
	OptionalInt getMaxStoreId();

	/**
	 * Returns the list of store names.
	 *
	 * @return the list of store names
	 */
	List<String> getStoreNames();

	/**
	 * Returns the numeric id of a given store.
	 *
	 * @param storeName the store name
	 * @return the store numeric id
	 * @throws IllegalArgumentException if the store is not found
	 * @throws NullPointerException if {@code storeName} is {@code null}
	 */
	int getStoreId(String storeName) throws IllegalArgumentException, NullPointerException;

	/**
	 * Returns the store metadata for a given store id.
	 *
	 * @param storeId the store id
	 * @return the store metadata
	 */
	IStoreMetadata getStoreMetadata(int storeId);

	/**
	 * Returns the store metadata for a given store name.
	 *
	 * @param storeName the store name
	 * @return the store metadata
	 */
	IStoreMetadata getStoreMetadata(String storeName);

	/**
	 * Returns the store graph of the datastore schema.
	 *
	 * @return the store graph
	 */
	IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> getStoreGraph();

	/**
	 * Returns the index of a field in the given store.
	 *
	 * @param storeName the name of the store to find
	 * @param fieldName the name of the field to find
	 * @return the index of the field in the store
	 */
	default int getFieldIndex(final String storeName, final String fieldName) {
		// Unknown store handling is whatever getStoreMetadata(String) does. An unknown field is
		// not rejected here. The index comes straight from the record format, where the collection
		// overload in IStoreFormat treats -1 as absent.
		return getStoreMetadata(storeName).getStoreFormat().getFieldIndex(fieldName);
	}

	/**
	 * Returns the list of field names in the given store name.
	 *
	 * @param storeName the name of the store to find
	 * @return the list of field in the given store
	 */
	default List<String> getFields(final String storeName) {
		return getStoreMetadata(storeName).getFieldNames();
	}

	/**
	 * Returns the list of key field names in the given store name.
	 *
	 * @param storeName the name of the store to find
	 * @return the list of key field in the given store
	 */
	default List<String> getKeyFields(final String storeName) {
		// Names are given in the order of IStoreFormat.getKeyFields().
		return getStoreMetadata(storeName).getStoreFormat().getKeyFieldNames();
	}

	/**
	 * @return the description of this schema.
	 */
	IDatastoreSchemaDescription getDatastoreSchemaDescription();
}
