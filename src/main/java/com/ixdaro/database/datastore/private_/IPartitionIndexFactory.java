package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;

/**
 * Specialized {@link IPartitionContentFactory factory} that creates {@link IMultiVersionRecordIndex multi-version record indexes} for a partition of a store.
 * It also gives access to the field positions the indexes will index.
 * 
 * @param <T> the type of the index created
 */
public interface IPartitionIndexFactory<T extends IMultiVersionRecordIndex> extends IPartitionContentFactory<T> {

	/**
	 * @return the array of positions of the index's field
	 */
	int[] getFieldPositions();

}
