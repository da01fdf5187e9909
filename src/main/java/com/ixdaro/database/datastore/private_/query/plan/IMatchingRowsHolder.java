package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.tech.bitmap.internal.IBitmap;

/**
 * Hold the rows of a {@link IStorePartitionView} that match currently. This interface allows to
 * simulate an holder with multiple indexing.
 */
public interface IMatchingRowsHolder {

	/**
	 * Set the matched rows of a partition.
	 *
	 * @param store Handled store.
	 * @param partitionId Handled partition id.
	 * @param rows Matched rows.
	 */
	void setMatchingRows(ITreeStoreNode store, int partitionId, IBitmap rows);

	/**
	 * @param store Handled store.
	 * @param partitionId Handled partition id.
	 * @return Matching rows of the given partition.
	 */
	IBitmap getMatchingRows(ITreeStoreNode store, int partitionId);

	/**
	 * @param store Handled store.
	 * @param partitionId Handled partition id.
	 * @return <code>true</code> if all rows of the given partition match, <code>false</code>
	 *     otherwise.
	 */
	boolean allRowsMatch(ITreeStoreNode store, int partitionId);

	/**
	 * @param partitionId Handled partition id.
	 * @return The matching rows of the given partition of the root.
	 */
	IBitmap getRootRows(int partitionId);

	/**
	 * Set the matched rows of the first handled partition.
	 *
	 * @param partitionId Handled partition id.
	 * @param rows Matched rows.
	 */
	void setMatchingRowsForRoot(int partitionId, IBitmap rows);

	/**
	 * @return The first handled store.
	 */
	ITreeStoreNode getRoot();
}
