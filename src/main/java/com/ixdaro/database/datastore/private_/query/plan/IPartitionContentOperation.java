package com.ixdaro.database.datastore.private_.query.plan;

import gnu.trove.list.TIntList;

/**
 * Operations that search through the content of a store are searching a row that matches the
 * provided conditions. It is possible to have the selectivity and the fields associated to the
 * operation. This is useful to merge rows with the ones given by a reference navigation.
 *
 */
public interface IPartitionContentOperation extends IPartitionOperation {
	/**
	 * @return the involved fields in the query
	 */
	TIntList getFieldIndexes();

	/**
	 * @return selectivity of returned rows
	 */
	Selectivity getSelectivity();
}
