package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;

/**
 * Changes the NUMA placement of the tables of a database.
 */
public interface IPartitioningUpdater {

	/** @return whether a table has a NUMA selector */
	boolean hasNumaSelector();

	/**
	 * @param storeName a table
	 * @param desc its new NUMA selector
	 */
	void updateNumaSelector(String storeName, INumaSelectorDescription desc);
}
