package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.records.api.ICursor;

/** Factory to create various instances of {@link ICursor}. */
public interface ICursorFactory {

	/**
	 * Create a new {@link ICursor} with all the rows in the provided rows from the store.
	 *
	 * @param datastoreView the current {@link IDatastoreView}
	 * @param storeName the name of the store to undergo the operations
	 * @param partitionId the id of the relevant store partition to read from
	 * @param querySelectedRows the rows included in the result set that is used to create a record
	 * @return the new {@link ICursor}
	 */
	ICursor createCursor(IDatastoreView datastoreView, String storeName, int partitionId,
			IBitmap querySelectedRows);

	/**
	 * Create a new {@link ICursor} on all the rows of the store.
	 *
	 * @param datastoreView the current {@link IDatastoreView}
	 * @param storeName the name of the store to undergo the operations
	 * @param partitionId the id of the relevant store partition to read from
	 * @return the new {@link ICursor}
	 */
	ICursor createAllRowsCursor(IDatastoreView datastoreView, String storeName, int partitionId);

	/**
	 * Create an empty {@link ICursor}.
	 *
	 * @return the new {@link ICursor}
	 */
	ICursor createEmptyCursor();

}
