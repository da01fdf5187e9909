package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.datastore.internal.IStoreMetadata;

/**
 * A store being selected in the execution of a query.
 * <p>
 * It is mutable to be <i>marked</i> as visited during the execution.
 */
public interface ISelectedStore {

	/** @return the referenced store */
	IStoreMetadata getStore();

	/** @return the fields of the store that should be included in the results */
	int[] getStoreFields();

	/**
	 * @return the created fields (= aliased store fields) that should be included in the results, in
	 *         the same order as the associated {@link #getStoreFields() store fields}
	 */
	int[] getTargetFields();

	/**
	 * Select a new field to be included in the result
	 *
	 * @param fieldName name of the field in the store
	 * @param storeFieldIndex index of the field in the store
	 */
	void addSelectedField(String fieldName, int storeFieldIndex);

	/** Mark this selected store as visited to propagate the information about an execution. */
	void mark();

	/**
	 * Check if this selection was marked
	 *
	 * @return true if the selection was marked as visited
	 */
	boolean isMarked();

}
