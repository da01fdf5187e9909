/*
 * Groups the schema metadata, its dictionary provider and its query monitor into one object whose
 * three fields are final. Lombok generates getters and a constructor taking the fields in declared
 * order.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.private_.query.plan.IDatastoreQueryMonitor;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DatastoreSchemaQueryMetadata implements IDatastoreSchemaQueryMetadata {

	private final IDatastoreSchemaMetadata metadata;
	private final ISchemaDictionaryProvider dictionaries;
	private final IDatastoreQueryMonitor queryMonitor;

}
