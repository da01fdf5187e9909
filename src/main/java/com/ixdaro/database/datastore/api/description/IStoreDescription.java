package com.ixdaro.database.datastore.api.description;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Datastore table: the overrides narrow the field types returned by IDataTable.
 */
public interface IStoreDescription extends IDataTable {

	/**
	 * Key under which a batch size may be supplied in getProperties(); values set through
	 * withProperty are strings.
	 */
	String BATCH_SIZE_PROPERTY = "batchSize";

	/**
	 * Use {@link #getKeyFieldNames()} instead
	 *
	 * @return the names of the fields that are used as key.
	 */
	@Deprecated(forRemoval = true, since = "6.1.0")
	@DeprecatedApi(forRemoval = "6.2.0", rationale = "Renamed into getKeyFieldNames()")
	default List<String> getKeyFields(){
		// Deprecated alias; implement getKeyFieldNames().
		return getKeyFieldNames();
	}

	@Override
	List<? extends IFieldDescription> getFields();

	/**
	 * Returns the field with the given name.
	 *
	 * @param fieldName
	 *            the name of the field to search for
	 * @return the field description.
	 */
	@Override
	default IFieldDescription getField(String fieldName) {
		// Casts the inherited lookup, so every field of the store must be an IFieldDescription.
		return (IFieldDescription) IDataTable.super.getField(fieldName);
	}

	/**
	 * Returns the description of the partitioning of this store.
	 *
	 * @return the description of the partitioning of this store.
	 */
	@Nullable
	IPartitioningDescription getPartitioning();

	/**
	 * @return the chunk size of the store.
	 */
	int getChunkSize();

	/**
	 * Each entry names fields and an Optimization kind; both current kinds need a dictionarized
	 * main field.
	 */
	Collection<IOptimizationDescription> getOptimizationDescriptions();

	/**
	 * @return Whether the fields of an events should only be considered as updates of the previous content if they are different in the new version.
	 */
	boolean updateOnlyIfDifferent();

	/**
	 * The action to take when data is added with an existing key.
	 *
	 * @return The action to take when data is added with an existing key.
	 */
	IDuplicateKeyHandler getDuplicateKeyHandler();

	/**
	 * The action to take when data is deleted with a non existing key.
	 *
	 * @return The action to take when data is deleted with a non existing key.
	 */
	IStoreDescriptionBuilder.IRemoveUnknownKeyListener getRemoveUnknownKeyBehavior();

	/**
	 * The additional properties of the store.
	 *
	 * @return The additional properties of the store.
	 */
	Properties getProperties();

	/**
	 * @return the NUMA selector.
	 */
	INumaSelectorDescription getNumaSelector ();

	/**
	 * @return the compression strategy: the underlying index can be compressed or not.
	 */
	boolean shouldCompressIndexes();
}
