package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.List;

/**
 * Version of a datastore schema.
 *
 */
public interface IDatastoreSchemaVersion extends IVersion, IDatastoreView, IInternalMemoryMonitored {

	/**
	 * Reuses the separator of DeprecatedDatabaseApi, so paths built from either constant are
	 * identical.
	 */
	String PATH_SEPARATOR = DeprecatedDatabaseApi.PATH_SEPARATOR;

	/**
	 * Returns the store corresponding with the given id.
	 *
	 * @param storeId the id of the store
	 * @return the store
	 */
	IStoreVersion getStore(int storeId);

	/**
	 * Returns the store corresponding with the given name.
	 *
	 * @param storeName the name of the store
	 * @return the store
	 */
	IStoreVersion getStore(String storeName);

	/** @return the metadata of this datastore schema. */
	default IDatastoreSchemaMetadata getMetadata() {
		// This default is derived from the query metadata. An implementation changing
		// getQueryMetadata changes both results unless it also overrides this method.
		return getQueryMetadata().getMetadata();
	}

	/**
	 * @return the query metadata of this datastore schema.
	 */
	IDatastoreSchemaQueryMetadata getQueryMetadata();

	/**
	 * @return the graph of stores defined in the datastore schema.
	 */
	IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> getStoreGraph();

	/** @return the {@link ISchemaDictionaryProvider} for this version. */
	public ISchemaDictionaryProvider getDictionaries();

	/**
	 * Returns the partitions associated with the given store.
	 *
	 * @param storeName the name of the store
	 * @return a list of partitions, each represented by an IStorePartitionVersion instance
	 */
	@Override
	List<? extends IStorePartitionVersion> getPartitions(String storeName);


	/**
	 * Narrows the view's partition type to IStorePartitionVersion, so callers of a schema version
	 * get versions without casting.
	 */
	@Override
	IStorePartitionVersion getPartition(String storeName, int partitionId);

	/** @return the description used to create this schema. */
	IDatastoreSchemaDescription getDescription();

}
