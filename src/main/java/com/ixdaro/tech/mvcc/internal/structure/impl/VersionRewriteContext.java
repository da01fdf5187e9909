package com.ixdaro.tech.mvcc.internal.structure.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import lombok.Value;

/**
 * Default {@link IVersionTreeRewriting.IVersionRewriteContext}: bases come from a provider, epochs
 * from an {@link IEpochMapper}, and each version is rewritten once.
 */
public class VersionRewriteContext implements IVersionTreeRewriting.IVersionRewriteContext {

	/** Gives the base replacing a previous base. */
	protected final UnaryOperator<Object> rewrittenBaseProvider;
	/** Maps the epochs. */
	protected final IEpochMapper epochMapper;
	/** Rewritten versions, by previous version. */
	protected final Map<Object, Object> rewrittenVersions =
			Collections.synchronizedMap(new IdentityHashMap<>());
	/** Rewrites started, by previous version. */
	private final Map<Object, CompletableFuture<Object>> pendingRewrites =
			Collections.synchronizedMap(new IdentityHashMap<>());
	/** Whether the rewrite deletes a partition of a store. */
	protected final Predicate<PartitionKey> isStorePartitionDeleted;
	/** Sub versions, by parent version then key. */
	protected final Map<Object, Map<IVersionTreeRewriting.ISubVersionKey, Object>> subVersions =
			new IdentityHashMap<>();

	/**
	 * @param rewrittenBaseProvider gives the base replacing a previous base
	 * @param epochMapper maps the epochs
	 */
	public VersionRewriteContext(
			final UnaryOperator<Object> rewrittenBaseProvider,
			final IEpochMapper epochMapper) {
		this(rewrittenBaseProvider, epochMapper, key -> false);
	}

	/**
	 * @param rewrittenBaseProvider gives the base replacing a previous base
	 * @param epochMapper maps the epochs
	 * @param isStorePartitionDeleted whether the rewrite deletes a partition of a store
	 */
	public VersionRewriteContext(
			final UnaryOperator<Object> rewrittenBaseProvider,
			final IEpochMapper epochMapper,
			final Predicate<PartitionKey> isStorePartitionDeleted) {
		this.rewrittenBaseProvider = rewrittenBaseProvider;
		this.epochMapper = epochMapper;
		this.isStorePartitionDeleted = isStorePartitionDeleted;
	}

	@Override
	public boolean isStorePartitionDeleted(final String storeName, final int partitionId) {
		return this.isStorePartitionDeleted.test(new PartitionKey(storeName, partitionId));
	}

	/** A partition of a store. */
	@Value
	public static class PartitionKey {
		/** The store. */
		String storeName;
		/** The partition. */
		int partitionId;
	}

	@Override
	public IEpoch getRewrittenEpoch(final IEpoch epoch) {
		return this.epochMapper.getRewrittenEpoch(epoch);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <B> B getRewrittenBase(final B base) {
		return (B) this.rewrittenBaseProvider.apply(base);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <V extends IVersionTreeRewriting> V getRewrittenVersion(final V version) {
		if (version == null) {
			return null;
		}
		Object rewritten = this.rewrittenVersions.get(version);
		if (rewritten == null) {
			final CompletableFuture<Object> created = new CompletableFuture<>();
			final CompletableFuture<Object> running = this.pendingRewrites.putIfAbsent(version, created);
			if (running != null) {
				rewritten = running.join();
			} else {
				try {
					final IEpoch newEpoch = getRewrittenEpoch(((IVersion) version).getEpoch());
					// Rewritten outside any lock: the rewrite asks this context for its sub versions.
					rewritten = version.rewrite(newEpoch, this);
				} catch (final RuntimeException | Error e) {
					this.pendingRewrites.remove(version, created);
					created.completeExceptionally(e);
					throw e;
				}
				this.rewrittenVersions.put(version, rewritten);
				created.complete(rewritten);
			}
		}
		return (V) rewritten;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <V extends IVersionTreeRewriting> V getRewrittenVersionForTransition(
			final V version) {
		return version == null ? null : (V) this.rewrittenVersions.get(version);
	}

	@Override
	public synchronized void recordSubVersion(
			final Object subVersion,
			final Object parentVersion,
			final IVersionTreeRewriting.ISubVersionKey key) {
		this.subVersions.computeIfAbsent(parentVersion, p -> new HashMap<>()).put(key, subVersion);
	}

	@Override
	public synchronized boolean hasSubVersion(
			final Object parentVersion,
			final IVersionTreeRewriting.ISubVersionKey key) {
		final Map<IVersionTreeRewriting.ISubVersionKey, Object> byKey = this.subVersions.get(parentVersion);
		return byKey != null && byKey.containsKey(key);
	}

	@Override
	public synchronized Object getSubVersion(
			final Object parentVersion,
			final IVersionTreeRewriting.ISubVersionKey key) {
		final Map<IVersionTreeRewriting.ISubVersionKey, Object> byKey = this.subVersions.get(parentVersion);
		return byKey == null ? null : byKey.get(key);
	}
}
