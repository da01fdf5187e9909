/*
 * Feeds the shared content printer a datastore version and renders field index text from that
 * version's schema.
 */
package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.impl.SchemaPrinter;
import com.ixdaro.database.internal.AContentPrinter;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

import lombok.AllArgsConstructor;

/**
 * Lombok generates the only constructor, taking the datastore version as its single argument.
 */
@AllArgsConstructor
public final class DatastoreContentPrinter extends AContentPrinter {

	private final IDatastoreVersion datastoreVersion;

	@Override
	protected IInternalDatabaseVersion databaseVersion() {
		return this.datastoreVersion;
	}

	@Override
	protected String buildFieldIndexes(
			final String storeName,
			final int fieldIndex,
			final String fieldName) {
		// The store is looked up by name in the version's schema, so the index text follows that
		// version's schema.
		final IStoreVersion store = this.datastoreVersion.getSchema().getStore(storeName);
		return SchemaPrinter.buildFieldIndexes(store, fieldIndex, true);
	}
}
