/*
 * Describes one version of a datastore whose default methods forward the epoch, partition lookups
 * and memory statistics to the schema version that getSchema() returns. These defaults call
 * getSchema() on each use, so they depend on it returning a usable schema version. Only the
 * content printer is built from this version itself.
 */
package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.private_.DatastoreContentPrinter;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.query.IQueryManager;
import com.ixdaro.database.datastore.private_.query.IQueryRunner;
import com.ixdaro.database.internal.IContentPrinter;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.List;

/**
 * Represents a version of a datastore. It delegates most of its content to the
 * {@link IDatastoreSchemaVersion} it is based on.
 */
public interface IDatastoreVersion
		extends IInternalDatabaseVersion, IInternalMemoryMonitored, IDatastoreView {

	/**
	 * Gets the schema version this version is based on.
	 *
	 * @return the schema version
	 */
	IDatastoreSchemaVersion getSchema();

	@Override
	IDatastoreSchemaDescription getDatabaseSchema();

	IQueryManager getDatastoreQueryManager();

	IQueryRunner getDatastoreQueryRunner();

	@Override
	default IEpoch getEpoch() {
		// The epoch is read from the schema version, so this version and its schema version report
		// the same epoch.
		return getSchema().getEpoch();
	}

	@Override
	default IStorePartitionView getPartition(String storeName, int partitionId) {
		return getSchema().getPartition(storeName, partitionId);
	}

	@Override
	default List<? extends IStorePartitionView> getPartitions(String storeName) {
		return getSchema().getPartitions(storeName);
	}

	@Override
	default AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {
		return getSchema().getMemoryStatistic(blockIdsCollector);
	}

	@Override
	default AMemoryStatistic getMemoryStatisticsForTable(String tableName) {
		// The table name is passed to the schema version as a store name, and the statistic comes
		// from that store.
		return getSchema().getStore(tableName).getMemoryStatistic();
	}

	@Override
	default IContentPrinter getContentPrinter() {
		// Each call creates a new printer, and it wraps this version rather than the schema
		// version.
		return new DatastoreContentPrinter(this);
	}
}
