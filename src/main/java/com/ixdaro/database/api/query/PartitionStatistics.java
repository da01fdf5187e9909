package com.ixdaro.database.api.query;

import lombok.Value;

/**
 * Statistics of one partition of a table.
 */
@Value
public class PartitionStatistics {

	/** The partition. */
	int partitionId;

	/** The number of rows. */
	long size;

	/** The highest row id in use. */
	long maxRowId;
}
