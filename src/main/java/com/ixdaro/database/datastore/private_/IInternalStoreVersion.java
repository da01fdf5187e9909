package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

import gnu.trove.set.TIntSet;

import java.util.Map;
import java.util.Set;

/**
 * Store version that satisfies some internal requirements.
 *
 */
public interface IInternalStoreVersion extends IStoreVersion, ISquashableVersion<IInternalStoreVersion>, IDiscardableVersion, IVersionTreeRewriting {

	/**
	 * Narrows partition access to the internal partition version, consistent with this store
	 * version being squashable, discardable and rewritable.
	 */
	@Override
	IInternalStorePartitionVersion getPartition(int partitionId);

	/** @return interface to track transitions of this version from its underlying base.*/
	public IStoreTransition getTransition();

	/**
	 * Interface to track transitions of a store version from its underlying base.
	 */
	public interface IStoreTransition {

		/**
		 * Returns the drop history.
		 *
		 * @return The drop history
		 */
		public Map<Integer, ? extends IDropHistory> getDropHistory();

		/**
		 * Returns the underlying version.
		 *
		 * @return The underlying version.
		 */
		public IInternalStoreVersion getVersion();
	}


	/**
	 * Gives access to the history of the drop operation leading to the current transaction.
	 */
	public interface IDropHistory {

		/**
		 * Returns the set of field positions involved in the conditions used to drop the partition.
		 *
		 * @return The positions of the fields involved in the conditions used to drop the partition.
		 */
		public Set<TIntSet> getDropConditionFields();

	}

}
