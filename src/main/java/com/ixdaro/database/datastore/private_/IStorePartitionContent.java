package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;

import java.util.Optional;

/**
 * getKeyIndex is an Optional, so callers must handle a partition with no key index. The unique and
 * secondary index arrays span every index the store defines.
 */
public interface IStorePartitionContent extends ICompressible {

	/** Returns the multi-version {@link IMultiVersionRecordSet} associated to this store partition. */
	IMultiVersionRecordSet getRecords();

	/** Returns all the {@link IMultiVersionUniqueRecordIndex}es defined by the store containing this partition. */
	IMultiVersionUniqueRecordIndex[] getUniqueIndexes();

	/** Returns all the {@link IMultiVersionSecondaryRecordIndex}es defined by the store containing this partition. */
	IMultiVersionSecondaryRecordIndex[] getSecondaryIndexes();

	/** Returns the multi-version {@link IMultiVersionUniqueRecordIndex} used as key index of this partition.*/
	Optional<IMultiVersionUniqueRecordIndex> getKeyIndex();


}
