package com.ixdaro.database.datastore.private_;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.Map;

/**
 * Store related information on a partition that has been dropped
 */
public interface IDroppedPartitionInformation {

	/**
	 * Identifier of the partition dropped
	 * <p>
	 * Convenience for getPartition().getPartitionId();
	 * </p>
	 *
	 * @return the identifier of the dropped partition
	 */
	default int getPartitionId() {
		// This default calls getPartition() directly, so it needs a non-null partition.
		return getPartition().getPartitionId();
	}

	/**
	 * The partition dropped
	 *
	 * @return the dropped partition
	 */
	IMultiVersionStorePartition getPartition();

	/**
	 * The fields of all the conditions used to drop the partition
	 *
	 * @return a collection of fields of the conditions used to drop the partition
	 */
	Collection<TIntSet> getDropConditionFields();

	/**
	 * The dictionaries of the partition dropped
	 *
	 * @return the mapping of store field ids to the dictionaries of the partition dropped
	 */
	Map<Integer, IWritableDictionary<?>> getDictionaries();
}
