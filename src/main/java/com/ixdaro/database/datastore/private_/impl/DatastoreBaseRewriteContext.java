package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.structure.impl.DatastoreStructureUtil;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IInternalStoreVersion;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionRewriteContext;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.core.internal.collections.IdentityHashSet;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * Implementation of {@link IVersionRewriteContext} for the datastore.
 * <p>
 * An instance of this class is created to process the rewriting of a set of {@link DatastoreVersion datastore
 * versions}. That's the main communication channel between all datastore components to work together on the rewriting.
 *
 */
public class DatastoreBaseRewriteContext extends BaseRewriteContext {

	/** The previous versions currently retained by the datastore. */
	private final List<IInternalDatastoreSchemaVersion> versions;

	/** Predicate used to filter out the stores that are not retained. */
	@Getter
	private final Predicate<IStoreMetadata> retainedStoreFilter;
	/** Names of the unregistered stores, whose partitions are skipped. */
	private final Set<String> unregisteredStores = ConcurrentHashMap.newKeySet();
	/** Partitions marked as deleted, which are skipped. */
	private final Set<DatastoreVersionRewriteContext.PartitionKey> deletedPartitions = ConcurrentHashMap.newKeySet();

	/**
	 * @param versions             The previous versions currently retained by the datastore
	 * @param retainedStoreFilter  Predicate used to filter out the stores that are not retained
	 */
	public DatastoreBaseRewriteContext(
			final List<IInternalDatastoreSchemaVersion> versions,
			final Predicate<IStoreMetadata> retainedStoreFilter) {
		this.versions = versions;
		this.retainedStoreFilter = retainedStoreFilter;
	}

	/**
	 * Marks a store as unregistered: its partitions are skipped when iterating over the bases.
	 *
	 * @param storeName name of the store to unregister
	 */
	public void unregisterStore(String storeName) {
		unregisteredStores.add(storeName);
	}

	/**
	 * Marks a partition as deleted. The partition is skipped when iterating over the bases.
	 *
	 * @param storeName name of the store owning the partition
	 * @param partitionId identifier of the partition to update
	 */
	public void indicatePartitionHasBeenDeleted(String storeName, int partitionId) {
		deletedPartitions.add(new DatastoreVersionRewriteContext.PartitionKey(storeName, partitionId));
	}

	/**
	 * Indicates if a partition has been deleted.
	 *
	 * @param storeName name of the store owning the partition
	 * @param partitionId identifier of the partition
	 * @return if the partition is deleted
	 */
	public boolean isPartitionDeleted(String storeName, int partitionId) {
		return deletedPartitions.contains(new DatastoreVersionRewriteContext.PartitionKey(storeName, partitionId));
	}

	/**
	 * Returns the new base for a given store.
	 * This method is convenient to be used by the actions of the various type of bases for the store.
	 *
	 * @param storeName name of the store
	 * @return the updated base
	 *
	 * @see #getPreviousStoreBase(String)
	 */
	public StoreBase getNextStoreBase(String storeName) {
		return getNextBase(getPreviousStoreBase(storeName));
	}

	/**
	 * Returns the old base for a given store.
	 * This method is convenient to be used by the actions of the various type of bases for the store.
	 *
	 * @param storeName name of the store
	 * @return the old base
	 *
	 * @see #getNextStoreBase(String)
	 */
	public StoreBase getPreviousStoreBase(String storeName) {
		// Throws NoSuchElementException when no rewritten store base carries that name. With
		// several matches, any one of them may be returned.
		return StreamUtil.filter(rewrittenBases.keySet().stream(), StoreBase.class)
				.filter(base -> base.getMetadata().getName().equals(storeName))
				.findAny().orElseThrow();
	}

	/**
	 * @return the old bases of all partitions
	 *
	 * @see #getPreviousStorePartitionBases(String)
	 */
	public List<StorePartitionBase> getPreviousStorePartitionBases() {
		return StreamUtil.filter(rewrittenBases.keySet().stream(), StorePartitionBase.class).toList();
	}

	/**
	 * Returns the old bases of the partitions for a given store.
	 * This method is convenient to be used by the actions of the various type of bases for the partition.
	 *
	 * @param storeName name of the store
	 * @return the old bases of all store partitions in the store
	 *
	 * @see #getPreviousStoreBase(String)
	 * @see #getPreviousStorePartitionBases()
	 */
	public List<StorePartitionBase> getPreviousStorePartitionBases(String storeName) {
		return getPreviousStorePartitionBases().stream()
				.filter(base -> base.getMetadata().getName().equals(storeName))
				.toList();
	}

	/**
	 * Returns the bases of the partitions for a given store and partition id.
	 *
	 * @param storeName name of the store
	 * @param partitionId identifier of the partition
	 * @return the old bases of the given store partitions
	 */
	public List<StorePartitionBase> getPreviousStorePartitionBases(String storeName, int partitionId) {
		return getPreviousStorePartitionBases(storeName).stream()
				.filter(base -> base.getPartitionId() == partitionId)
				.toList();
	}

	/**
	 * Returns the retained store versions of the given store.
	 *
	 * @param storeName name of the store
	 * @return all retained store versions
	 */
	public List<? extends IInternalStoreVersion> getPreviousStoreVersions(final String storeName) {
		// Every retained version must hold the store, or this fails with a NullPointerException
		// naming it. The retained-store filter is applied only after that check.
		return versions.stream()
				.map(version -> version.getStore(storeName))
				.map(version -> Objects.requireNonNull(version, () -> "Cannot find " + storeName + " store."))
				.filter(store -> retainedStoreFilter.test(store.getMetadata()))
				.map(DatastoreStructureUtil::unwrap)
				.toList();
	}

	/**
	 * Returns all the retained store partition versions of the given store,
	 * grouped by partition identifier.
	 *
	 * @param storeName name of the store
	 * @return store partition versions grouped by partition identifier
	 */
	public Map<Integer, Set<IInternalStorePartitionVersion>> getPreviousStorePartitionVersions(final String storeName) {
		// Partition versions are collected by identity, so one partition version shared by several
		// retained datastore versions appears once.
		final Map<Integer, Set<IInternalStorePartitionVersion>> partitionVersions = new HashMap<>();
		getPreviousStoreVersions(storeName).forEach(storeVersion -> storeVersion.getPartitionIds().forEach(partitionId -> {
			partitionVersions
					.computeIfAbsent(partitionId, IdentityHashSet::create)
					.add(storeVersion.getPartition(partitionId));
			return true;
		}));
		return partitionVersions;
	}

	/**
	 * Replaces a given old base by another one. The old base must not have been updated yet.
	 * This method is convenient to be used by the actions of the various type of bases for the partition.
	 *
	 * @param previousBase     old base
	 * @param updatedBase      new base
	 * @param <B>  type of bases
	 */
	public <B> void replacePreviousBase(B previousBase, B updatedBase) {
		updateBase(previousBase, base -> {
			// With assertions on, this fails if another updater already replaced the base, which
			// would otherwise be overwritten silently.
			assert previousBase == base : "The previous base " + previousBase + " should not have been updated yet: " + base + ".";
			return updatedBase;
		});
	}

	/**
	 * Updates some bases for all the partitions in the datastore.
	 *
	 * @param basePicker function to access the base in partition versions
	 * @param baseUpdater operator to update the retrieved bases
	 * @param <B> type of the bases
	 */
	public <B> void updateEachBase(
			final Function<IInternalStorePartitionVersion, B> basePicker,
			final IBaseUpdater<B> baseUpdater) {
		// Each distinct base across all stores is updated once, from a task on its partition's
		// transaction pool.
		forEachBase(getAllPartitions(), basePicker,
				(partitionId, previousBase) -> updateBase(previousBase, base -> baseUpdater.apply(partitionId, base)));
	}

	/**
	 * Updates a scope of bases for all the partitions in a given store.
	 *
	 * @param storeName name of the store
	 * @param basePicker function to access the base in partition versions
	 * @param baseUpdater operator to update the retrieved bases
	 * @param <B> type of the bases
	 *
	 * @see #forEachBase(String, Function, IBaseConsumer)
	 */
	public <B> void updateEachBase(
			final String storeName,
			final Function<IInternalStorePartitionVersion, B> basePicker,
			final IBaseUpdater<B> baseUpdater) {
		forEachBase(storeName, basePicker,
				(partitionId, previousBase) -> updateBase(previousBase, base -> baseUpdater.apply(partitionId, base)));
	}

	/**
	 * Applies an action to some bases for all the partitions in a given store.
	 *
	 * @param storeName name of the store
	 * @param basePicker function to access the base in partition versions
	 * @param action action to apply for each base
	 * @param <B> type of the bases
	 *
	 * @see #forEachBase(Stream, Function, IBaseConsumer)
	 */
	public <B> void forEachBase(
			final String storeName,
			final Function<IInternalStorePartitionVersion, B> basePicker,
			final IBaseConsumer<B> action) {
		forEachBase(getPartitions(storeName), basePicker, action);
	}

	/**
	 * Applies an action to some bases for the given partitions, each base at most once.
	 *
	 * @param partitions stream of partitions in which the bases should be picked and fed to the action
	 * @param basePicker function to access the base in partition versions
	 * @param action action to apply for each base
	 * @param <B> type of the bases
	 */
	private <B> void forEachBase(
			final Stream<IInternalStorePartitionVersion> partitions,
			final Function<IInternalStorePartitionVersion, B> basePicker,
			final IBaseConsumer<B> action) {
		// The loop body is the only code that consumes the iterator and the identity set, one
		// partition per step; the submitted tasks touch neither.
		final Iterator<IInternalStorePartitionVersion> iterator = partitions.iterator();
		final Set<B> unicitySet = IdentityHashSet.create();
		final ForkJoinTask<?> chain = CompleterChain.headless()
				.doWhile(parent -> {
					if (iterator.hasNext()) {
						final IInternalStorePartitionVersion version = iterator.next();
						final String storeName = version.getStoreMetadata().getName();
						// Partitions of unregistered stores are skipped before their base is
						// picked.
						if (unregisteredStores.contains(storeName)) {
							// Store unregistered from the rewriting
							return true;
						}

						final StorePartitionBase previousPartitionBase = version.getBase();
						if (isPartitionDeleted(storeName, previousPartitionBase.getPartitionId())) {
							return true;
						}

						final B base = basePicker.apply(version);
						// Identity set, so a base shared by several partition versions is handed
						// to the action only once.
						if (!unicitySet.add(base)) {
							// Base already visited
							return true;
						}

						// The action receives the partition id of the next base together with the
						// picked old base.
						final StorePartitionBase currentPartitionBase = getNextBase(previousPartitionBase);
						final CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(parent) {

							private static final long serialVersionUID = 60104L;

							@Override
							protected void computeSafely() {
								action.accept(currentPartitionBase.getPartitionId(), base);
							}
						};
						// The pending count rises before submission so the parent cannot complete
						// while this task is still outstanding.
						parent.addToPendingCount(1);
						VallarelThreadPool.submitOrFork(currentPartitionBase.getMixedWorkloadPool().getTransactionPool(), task);

						return true;
					}

					// Returning false ends the loop once every partition has been handed out.
					return false;
				})
				.buildChain();
		// Blocks until every submitted task has completed.
		chain.invoke();
	}

	/**
	 * @return a stream with all partitions for all the stores registered in the datastore
	 * @see #getPartitions(String)
	 */
	private Stream<IInternalStorePartitionVersion> getAllPartitions() {
		// Store names come from the first retained version, so an empty version list throws
		// NoSuchElementException.
		final List<String> storeNames = this.versions.iterator().next().getMetadata().getStoreNames();
		return storeNames.stream().flatMap(this::getPartitions);
	}

	/**
	 * @param storeName name of the store for which to retrieve all the partitions.
	 * @return a stream with all partitions for the given store
	 * @see #getAllPartitions()
	 */
	private Stream<IInternalStorePartitionVersion> getPartitions(final String storeName) {
		return getPreviousStoreVersions(storeName).stream()
				.flatMap(version -> IntStream.of(version.getPartitionIds().toArray())
						.mapToObj(version::getPartition));
	}

	/**
	 * An action applied to a base of a partition.
	 *
	 * @param <B> type of the base
	 */
	@FunctionalInterface
	public interface IBaseConsumer<B> {
		/**
		 * Accepts a base and a partition.
		 *
		 * @param partitionId index of the partition
		 * @param previousBase previous version of the base to update
		 */
		void accept(int partitionId, B previousBase);
	}

	/**
	 * A function updating a base of a partition.
	 *
	 * @param <B> type of the bases
	 */
	@FunctionalInterface
	public interface IBaseUpdater<B> {
		/**
		 * Updates the given base.
		 *
		 * @param partitionId index of the partition
		 * @param previousBase previous version of the base to update
		 * @return the new version of the base
		 */
		B apply(int partitionId, B previousBase);
	}

}
