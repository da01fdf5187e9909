package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.StoreField;

import java.util.List;
import java.util.Map;

/**
 * Runs the statistics queries on a version of a database.
 */
public interface IStatisticsQueryRunner {

	/**
	 * @param tableName a table
	 * @return the number of rows of the table
	 */
	long computeTableSize(String tableName);

	/**
	 * @param tableField a field of a table
	 * @return an estimate of the number of distinct values of the field
	 */
	long estimateColumnCardinality(StoreField tableField);

	/** @return the statistics of the partitions of each table, by table name */
	Map<String, List<PartitionStatistics>> getTablesStatistics();

	/**
	 * @param tableName a table
	 * @return the statistics of the partitions of the table
	 */
	List<PartitionStatistics> getTableStatistics(String tableName);
}
