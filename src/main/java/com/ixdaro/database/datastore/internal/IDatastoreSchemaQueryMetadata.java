package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.private_.query.plan.IDatastoreQueryMonitor;

/**
 * Data needed to process queries on a schema.
 *
 */
public interface IDatastoreSchemaQueryMetadata {

	/** @return metadata */
	IDatastoreSchemaMetadata getMetadata();
	
	/**
	 * Gets the global dictionaries for this schema.
	 *
	 * @return the global dictionaries manager.
	 */
	ISchemaDictionaryProvider getDictionaries();
	
	/** @return the query monitor for this schema */
	IDatastoreQueryMonitor getQueryMonitor();
}
