package com.ixdaro.database.datastore.private_.monitoring.export;

import com.ixdaro.tech.observability.internal.metrics.IMetricExporter;

/**
 * Contract for classes ensuring the export of metrics monitoring one or multiple IDatastore instances.
 *
 */
public interface IDatastoreMetricExporter extends IMetricExporter {

	/** Name of the metric for the current epoch of a branch */
	String DATASTORE_CURRENT_EPOCH = "datastore.epoch.current";

	/** Name of the metric for the oldest epoch retained by a branch */
	String DATASTORE_OLDEST_EPOCH = "datastore.epoch.oldest";

	/** Name of the metric for the number of branches of a datastore */
	String DATASTORE_BRANCH_COUNT = "datastore.branch.count";

	/** Name of the metric for the number of released epochs of a branch */
	String DATASTORE_EPOCH_RELEASED = "datastore.epoch.released";

	/** Name of the metric for the number of deleted epochs of a branch */
	String DATASTORE_EPOCH_DELETED = "datastore.epoch.deleted";

	/** Name of the metric for the number of living epochs of a branch */
	String DATASTORE_EPOCH_LIVE = "datastore.epoch.live";

	/** Name of the metric for a chunk size */
	String TABLE_CHUNK_SIZE = "table.chunk.size";

	/** Name of the metric for the current epoch of a table */
	String TABLE_EPOCH_CURRENT = "table.epoch.current";

	/** Name of the metric for the current total size of a table */
	String TABLE_SIZE = "table.size";

	/** Name of the metric for the memory footprint of a table partition */
	String TABLE_PARTITION_MEMORY_FOOTPRINT = "table.memory.footprint";

	/** Name of the metric for the current epoch of a table partition */
	String TABLE_PARTITION_CURRENT_EPOCH = "table.partition.current_epoch";

	/** Name of the metric for the current total size of a table partition */
	String TABLE_PARTITION_SIZE = "table.partition.size";

	/** Name of the "datastore" tag */
	String DATASTORE_NAME = "datastore.name";

	/** Name of the "table" tag */
	String TABLE_NAME = "table.name";

	/** Name of the "partition id" tag */
	String PARTITION = "partition.id";

	/**
	 * Initialize all the mandatory metrics of this exporter.
	 */
	void initializeMeters();

}
