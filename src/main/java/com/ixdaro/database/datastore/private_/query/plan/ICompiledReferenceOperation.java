package com.ixdaro.database.datastore.private_.query.plan;

/**
 * A compiled operation that corresponds to a traversal of a {@link IReference reference} when
 * executing a query.
 */
public interface ICompiledReferenceOperation extends ICompiledPartitionOperation {
	/**
	 * @return Origin store.
	 */
	ITreeStoreNode getFromNode();

	/**
	 * @return Whether the reference used for this traversal is an owning reference.
	 */
	boolean isOwning();
}
