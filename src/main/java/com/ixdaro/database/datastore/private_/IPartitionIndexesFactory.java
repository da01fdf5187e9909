package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;

import java.util.List;

/**
 * Specialized {@link IPartitionContentFactory factory} that creates one or more {@link IMultiVersionRecordIndex multi-version record indexes} at once for a partition of a store.
 * It also gives access to the field positions the indexes will each index.
 * 
 * @param <T> the type of the indexes created
 */
public interface IPartitionIndexesFactory<T extends IMultiVersionRecordIndex> extends IPartitionContentFactory<T[]> {

	/**
	 * @return a list of arrays containing the field positions that each index should index.
	 */
	List<int[]> getFieldPositions();

	/**
	 *
	 * @return the number of indexes to create
	 */
	int size();

}
