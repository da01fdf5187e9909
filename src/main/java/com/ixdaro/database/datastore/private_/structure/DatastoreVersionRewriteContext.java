package com.ixdaro.database.datastore.private_.structure;

import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** Descriptor of one version rewrite operation in a datastore. */
public class DatastoreVersionRewriteContext extends VersionRewriteContext {

	/**
	 * Tells, for one store partition, whether it is deleted in this rewrite. The caller supplies
	 * it.
	 */
	private final Predicate<PartitionKey> isStorePartitionDeleted;

	public DatastoreVersionRewriteContext(
			UnaryOperator<Object> rewrittenBaseProvider,
			IEpochMapper epochMapper,
			final Predicate<PartitionKey> isStorePartitionDeleted) {
		super(rewrittenBaseProvider, epochMapper);
		this.isStorePartitionDeleted = isStorePartitionDeleted;
	}

	/**
	 * Both arguments are packed into one PartitionKey, so the predicate tests a single record
	 * value whose equality covers store name and partition id.
	 */
	public boolean isStorePartitionDeleted(String storeName, int partitionId) {
		return this.isStorePartitionDeleted.test(new PartitionKey(storeName, partitionId));
	}

	/**
	 * Deleted partition identifier.
	 *
	 * @param storeName   deleted partition store name
	 * @param partitionId deleted partition identifier
	 */
	public record PartitionKey(String storeName, int partitionId) {
	}
}
