package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.tech.bitmap.internal.IBitmap;

/**
 * An operation that starts on an owning edge.
 */
public interface ICompiledOwnReferenceOperation extends ICompiledReferenceOperation {
	/**
	 * Apply the operation.
	 *
	 * @param source Source store partition.
	 * @param dest Target store partition.
	 * @param fromHolder Currently matched and target holder.
	 * @return Matched target rows.
	 */
	IBitmap proceed(IStorePartitionView source, IStorePartitionView dest, IMatchingRowsHolder fromHolder);

	/**
	 * One reference id is enough here, since an owning traversal has a single destination
	 * partition, unlike the incoming operation's reference list.
	 */
	int getReferenceId();
}
