package com.ixdaro.database.datastore.private_.query.plan;

/**
 * A merge is an operation that allowed to merge rows of multiple stores together. Each merge is
 * associated to a navigation through a reference between the two involved stores.
 */
public interface IStoreRowMerge extends IPartitionOperation {

	/**
	 * @return <code>true</code> if the target of the merged rows is the reference owner,
	 *         <code>false</code> and each row of the reference owner will be modified by the merge.
	 */
	boolean fromOwnerToTarget();
}
