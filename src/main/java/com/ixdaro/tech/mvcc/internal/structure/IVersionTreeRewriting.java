package com.ixdaro.tech.mvcc.internal.structure;

import com.ixdaro.tech.mvcc.api.IEpoch;
import java.util.function.Consumer;

/**
 * A version that can be rewritten onto new bases and a new epoch, when the structure of its data
 * changes.
 */
public interface IVersionTreeRewriting {

	/**
	 * Rewrites this version.
	 *
	 * @param newEpoch the epoch of the rewritten version
	 * @param rewriteContext the context giving rewritten bases and versions
	 * @return the rewritten version
	 */
	IVersionTreeRewriting rewrite(IEpoch newEpoch, IVersionRewriteContext rewriteContext);

	/**
	 * Gives every base under this version to the consumer.
	 *
	 * @param baseConsumer the consumer
	 */
	void registerUnderlyingBases(Consumer<Object> baseConsumer);

	/** Key of a version created during a rewrite under a parent version. */
	interface ISubVersionKey {
	}

	/** Context of a rewrite: each version and base is rewritten once. */
	interface IVersionRewriteContext {

		/**
		 * @param epoch an epoch of a version being rewritten
		 * @return the epoch of its rewritten version
		 */
		IEpoch getRewrittenEpoch(IEpoch epoch);

		/**
		 * @param <B> the type of the base
		 * @param base a previous base
		 * @return the base replacing it
		 */
		<B> B getRewrittenBase(B base);

		/**
		 * Rewrites the version, or returns it rewritten if done already.
		 *
		 * @param <V> the type of the version
		 * @param version the version
		 * @return the rewritten version
		 */
		<V extends IVersionTreeRewriting> V getRewrittenVersion(V version);

		/**
		 * For the transition of a version to its next version: the next version rewritten before,
		 * {@code null} if it was not rewritten.
		 *
		 * @param <V> the type of the version
		 * @param version the next version
		 * @return the rewritten next version or {@code null}
		 */
		<V extends IVersionTreeRewriting> V getRewrittenVersionForTransition(V version);

		/**
		 * Records a version created during the rewrite under a parent version.
		 *
		 * @param subVersion the new version
		 * @param parentVersion the parent version being rewritten
		 * @param key the key of the sub version
		 */
		void recordSubVersion(Object subVersion, Object parentVersion, ISubVersionKey key);

		/**
		 * @param parentVersion a parent version
		 * @param key a key
		 * @return whether a sub version was recorded
		 */
		boolean hasSubVersion(Object parentVersion, ISubVersionKey key);

		/**
		 * @param parentVersion a parent version
		 * @param key a key
		 * @return the recorded sub version, {@code null} if none
		 */
		Object getSubVersion(Object parentVersion, ISubVersionKey key);

		/**
		 * @param storeName a store
		 * @param partitionId a partition
		 * @return whether the rewrite deletes that partition (none in this base context)
		 */
		default boolean isStorePartitionDeleted(String storeName, int partitionId) {
			return false;
		}
	}
}
