package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;

/**
 * Internal creation of a schema.
 */
public interface IDatastoreSchemaFactory {

	/**
	 * Create a new schema.
	 *
	 * @return A new schema.
	 */
	IMultiVersionDatastoreSchema createDatastoreSchema();
}
