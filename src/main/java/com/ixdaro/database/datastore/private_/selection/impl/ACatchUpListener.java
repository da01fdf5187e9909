package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.structure.impl.DatastoreStructureUtil;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalStoreVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.plan.impl.APartitionTransactionContent;
import com.ixdaro.database.datastore.private_.plan.impl.DropPartitionTransactionContent;
import com.ixdaro.database.datastore.private_.plan.impl.IncrementalPartitionTransactionContentDeleteFirst;
import com.ixdaro.database.datastore.private_.query.impl.DeltaQuery;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.IDelegateCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.ISelectionMetadata;
import com.ixdaro.database.internal.transaction.TransactionInformation;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Abstract class to factorize logic that is shared between all catch-up listeners.
 */
public abstract class ACatchUpListener implements IDelegateCompositeSelectionListener {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(ACatchUpListener.class.getName());

	/**
	 * Specifies the different listening states of the catch up listener.
	 */
	protected enum State {
		/**
		 * The catch up listener is catching up.
		 */
		CATCHING_UP,
		/**
		 * The catch up listener has caught up and forwards to its delegate.
		 */
		FORWARDING,
		/**
		 * The catch up listener is blocking.
		 */
		BLOCKING;
	}

	/** Delegate. */
	protected final IAsyncCompositeSelectionListener delegate;

	/** Callback to be called when the catch up listener has finished listening to this selection. */
	protected final Consumer<Exception> onUpdateFinished;

	/** Flattening information for the listened selections. */
	protected final Map<Integer, int[]> flatteningInstructions;

	/** Selections metadata. */
	protected final List<ISelectionMetadata> selectionsMetadata;

	/** Map from selection id to store id. */
	protected final ConcurrentMap<Integer, Integer> selectionIdToStoreId;

	/** The datastore schema. */
	protected final IMultiVersionDatastoreSchema mvDatastoreSchema;

	/** The state of listening. */
	private volatile State state = State.CATCHING_UP;

	/** The delta query used for catch up. */
	protected final DeltaQuery deltaQuery;

	/**
	 * Constructor.
	 *
	 * @param delegate delegate listener for which catching up is required
	 * @param mvDatastoreSchema the datastore schema
	 * @param flatteningInstructions flattening instructions
	 * @param selectionsMetadata metadata for selections
	 * @param onUpdateFinished callback to be called when the catch up listener has finished listening
	 *        to this selection
	 */
	protected ACatchUpListener(
			final IAsyncCompositeSelectionListener delegate,
			final IMultiVersionDatastoreSchema mvDatastoreSchema,
			final Map<Integer, int[]> flatteningInstructions,
			final List<ISelectionMetadata> selectionsMetadata,
			final Consumer<Exception> onUpdateFinished) {
		// Assigned first because the map built on line 112 reads the listened selection ids
		// through this delegate.
		this.delegate = delegate;
		this.flatteningInstructions = flatteningInstructions;
		this.selectionsMetadata = selectionsMetadata;
		// Keys are the selection ids this listener serves. Several selections can share a base
		// store, so values may repeat.
		this.selectionIdToStoreId = new ConcurrentHashMap<>(getSelectionIdToStoreId(selectionsMetadata));
		this.onUpdateFinished = onUpdateFinished;
		this.mvDatastoreSchema = mvDatastoreSchema;
		// The HashSet collapses stores shared by several selections. For example, selections 0 and
		// 2 both on store 4 give the set {4}.
		this.deltaQuery = new DeltaQuery(
				mvDatastoreSchema,
				new HashSet<>(this.selectionIdToStoreId.values()),
				selectionsMetadata
		);
	}

	/**
	 * @return <code>true</code> if listener is catching up, <code>false</code> if listener is
	 * 		forwarding or blocking
	 */
	protected final boolean isCatchingUp() {
		return this.state == State.CATCHING_UP;
	}

	/**
	 * @return <code>true</code> if listener is forwarding or blocking, <code>false</code> if listener is
	 * 		catching up
	 */
	protected final boolean isNotCatchingUp() {
		return this.state != State.CATCHING_UP;
	}

	/**
	 * @return <code>true</code> if listener is forwarding, <code>false</code> if listener is blocking or
	 * 		catching up
	 */
	protected final boolean isForwarding() {
		return this.state == State.FORWARDING;
	}

	/**
	 * @return <code>true</code> if listener is blocking, <code>false</code> if listener is forwarding
	 * 		or catching up
	 */
	protected final boolean isBlocking() {
		return this.state == State.BLOCKING;
	}

	/**
	 * Set the state of the listener to forwarding.
	 */
	protected final void setForwarding() {
		this.state = State.FORWARDING;
	}

	/**
	 * Set the state of the listener to blocking.
	 */
	protected final void setBlocking() {
		this.state = State.BLOCKING;
	}

	/**
	 * @return the state of the listener
	 */
	protected final ACatchUpListener.State getState() {
		return this.state;
	}

	/**
	 * @param selectionsMetadata selection metadata
	 * @return Map from selection id to store id
	 */
	protected Map<Integer, Integer> getSelectionIdToStoreId(final List<ISelectionMetadata> selectionsMetadata) {
		final Map<Integer, Integer> tempSelectionIdToStoreId = new HashMap<>();
		final int[] selectionIds = getSelectionsIdsListenedToOrNull();
		// Null means every selection is listened to, so ids run from 0 to size - 1. Otherwise only
		// the given ids are mapped, and a repeated id keeps a single entry.
		if (selectionIds == null) {
			for (int selectionId = 0; selectionId < selectionsMetadata.size(); selectionId ++) {
				tempSelectionIdToStoreId.put(selectionId, selectionsMetadata.get(selectionId).getBaseStoreId());
			}
		} else {
			for(final int selectionId : selectionIds) {
				tempSelectionIdToStoreId.put(selectionId, selectionsMetadata.get(selectionId).getBaseStoreId());
			}
		}
		return tempSelectionIdToStoreId;
	}

	@Override
	public IAsyncCompositeSelectionListener getDelegate() {
		return this.delegate;
	}

	@Override
	public boolean isShadowAware() {
		return true;
	}

	@Override
	public int[] getSelectionsIdsListenedToOrNull() {
		return this.delegate.getSelectionsIdsListenedToOrNull();
	}

	/**
	 * To be called after the delta query has completed normally.
	 *
	 * @param oldSchemaVersion the old datastore schema version
	 * @param newSchemaVersion the new datastore schema version
	 */
	protected abstract void onDeltaQueryRegularCompletion(
			final IInternalDatastoreSchemaVersion oldSchemaVersion,
			final IInternalDatastoreSchemaVersion newSchemaVersion);

	/**
	 * To be called after the delta query has completed exceptionally. This method will be called
	 * before the exception will be treated.
	 */
	protected void onDeltaQueryExceptionalCompletion() {
		this.delegate.transactionRolledBack();
	}

	/**
	 * Returns a {@link CountedCompleter} that handles the delta query
	 *
	 * @param oldSchemaVersion the old datastore schema version
	 * @param newSchemaVersion the new datastore schema version
	 * @param branch the branch
	 * @param parent parent completer for optional parent/child relationship
	 * @return a collection of {@link CountedCompleter}
	 */
	protected Collection<CountedCompleter<?>> getDeltaQueryCompleters(
			final IInternalDatastoreSchemaVersion oldSchemaVersion,
			final IInternalDatastoreSchemaVersion newSchemaVersion,
			final String branch,
			final CountedCompleter<?> parent) {
		// The steps run strictly in order. First, the per-partition delta queries fill
		// storeChanges. Then the reference store changes are merged, which needs every partition
		// result. Only then are updates published.
		final CountedCompleter<?> root = new CancellableCountedCompleter<Void>(parent) {

			/** The serial version UID. */
			private static final long serialVersionUID = 60008L;

			@Override
			protected void computeSafely() {
				final ACatchUpListener catchUpListener = ACatchUpListener.this;
				ACatchUpListener.LOGGER.log(Level.FINER, () -> String.valueOf(this)
						+ " calls a DeltaQuery from epoch " + oldSchemaVersion.getEpochId()
						+ " to epoch " + newSchemaVersion.getEpochId());
				// The delegate is told that a transaction starts at the old epoch before anything
				// is published. The exceptional path answers it with a rollback.
				catchUpListener.delegate.transactionStarted(
						oldSchemaVersion.getEpoch(),
						new TransactionInformation(branch, false));
				final ConcurrentMap<Integer, IStorePartitionUpdate[]> storeChanges = new ConcurrentHashMap<>();

				final CountedCompleter<?> updateProcess = CompleterChain
						.from(this)
						.execute(completer -> {
							runAllDeltaQueries(oldSchemaVersion, newSchemaVersion, storeChanges, completer);
							return Collections.emptyList();
						})
						.andThen()
						.execute(completer -> {
							deltaQuery.integrateReferenceStoreChanges(storeChanges, oldSchemaVersion, newSchemaVersion);
							return Collections.emptyList();
						})
						.andThen()
						.execute(completer -> {
							publishUpdates(oldSchemaVersion, newSchemaVersion, storeChanges, completer);
							return Collections.emptyList();
						})
						.buildChain();
				// The chain is built from this completer, so this count keeps the root from
				// completing, and from calling onDeltaQueryRegularCompletion, until the last step
				// is done.
				addToPendingCount(1);
				updateProcess.compute();
			}

			@Override
			protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
				// The subclass hook runs before the base completion logic.
				onDeltaQueryRegularCompletion(oldSchemaVersion, newSchemaVersion);
				super.onRegularCompletion(caller);
			}

			@Override
			public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
				try {
					// Balances the transactionStarted sent in computeSafely.
					onDeltaQueryExceptionalCompletion();
				} catch (final Throwable t) {
					if (ACatchUpListener.LOGGER.isLoggable(Level.FINE)) {
						ACatchUpListener.LOGGER.log(
								Level.FINE,
								"Suppressed an exception encountered while treating a failing delta query:",
								t);
					}
					// A failure while rolling back is attached to the original exception instead
					// of replacing it, so the delta query failure is still the one propagated.
					ex.addSuppressed(t);
				}
				return super.onExceptionalCompletion(ex, caller);
			}
		};
		return Collections.singleton(root);
	}

	/**
	 * Runs the delta query on every partition of the reference stores and of the listened stores,
	 * each in the transaction pool of its partition.
	 *
	 * @param oldSchemaVersion old datastore schema
	 * @param newSchemaVersion new datastore schema
	 * @param changes where to place all the {@link IStorePartitionUpdate}
	 * @param parent parent completer for optional parent/child relationship
	 */
	protected void runAllDeltaQueries(
			final IInternalDatastoreSchemaVersion oldSchemaVersion,
			final IInternalDatastoreSchemaVersion newSchemaVersion,
			final ConcurrentMap<Integer, IStorePartitionUpdate[]> changes,
			final CountedCompleter<?> parent) {
		// Reference stores are queried as well, so their changes are available to
		// integrateReferenceStoreChanges.
		final Set<Integer> storeIds = this.deltaQuery.getReferenceStoreIds();

		// Add any listened store that is not a reference store
		storeIds.addAll(this.selectionIdToStoreId.values());
		for (Integer integer : storeIds) {
			int storeId = integer;
			final IStoreVersion storeOld = oldSchemaVersion.getStore(storeId);
			final IStoreVersion storeNew = newSchemaVersion.getStore(storeId);
			final int maxPartitionIdOld = storeOld.getMaxPartitionId();
			final int maxPartitionIdNew = storeNew.getMaxPartitionId();
			// Covers partition ids from both versions. For example, old max id 3 and new max id 5
			// give 6 slots, ids 0 to 5.
			final int nbPartitions = Math.max(maxPartitionIdOld, maxPartitionIdNew) + 1;
			// The array is in place before any task runs. Each task writes only its own index, so
			// slots are never shared.
			changes.put(storeId, new IStorePartitionUpdate[nbPartitions]);

			for (int partitionId = 0; partitionId < nbPartitions; partitionId++) {
				final IStorePartitionVersion partitionOld = storeOld.getPartition(partitionId);
				final IStorePartitionVersion partitionNew = storeNew.getPartition(partitionId);

				// A partition that exists only in the old version gets no delta query and its slot
				// stays null. publishUpdates handles it as a drop.
				if(Objects.nonNull(partitionNew)) { // if partition exists

					final int id = partitionId;
					// Create completer
					parent.addToPendingCount(1);
					VallarelThreadPool.submitOrFork(
							partitionNew.getMixedWorkloadPool().getTransactionPool(),
							new CancellableCountedCompleter<Void>(parent) {
								/** The serial version UID. */
								private static final long serialVersionUID = 60104L;

								@Override
								protected void computeSafely() {
									changes.get(storeId)[id] = ACatchUpListener.this.deltaQuery.executePerPartition(
											partitionOld,
											partitionNew);
								}
							});
				}
			}
		}
	}

	/**
	 * @param oldSchemaVersion old datastore schema
	 * @param newSchemaVersion new datastore schema
	 * @param storeChanges every update needed for the affected store (updates + deletions)
	 * @param parent parent completer for optional parent/child relationship
	 */
	protected void publishUpdates(
			final IInternalDatastoreSchemaVersion oldSchemaVersion,
			final IInternalDatastoreSchemaVersion newSchemaVersion,
			final Map<Integer, IStorePartitionUpdate[]> storeChanges,
			final CountedCompleter<?> parent) {
		// One publication per selection. Two selections on the same store each get their own
		// transaction content.
		for (final int selectionId : this.selectionIdToStoreId.keySet()) {
			final int storeId = this.selectionIdToStoreId.get(selectionId);

			final IInternalStoreVersion storeOld = getStoreVersion(oldSchemaVersion, storeId);
			final IInternalStoreVersion storeNew = getStoreVersion(newSchemaVersion, storeId);
			// Upper bound of the drop history walk in getDropConditionFieldsAndPartitions.
			final long toEpoch = newSchemaVersion.getEpochId();

			// Same slot count as in runAllDeltaQueries, so every index here exists in the
			// storeChanges array.
			final int nbPartitions = 1 + Math.max(storeNew.getMaxPartitionId(), storeOld.getMaxPartitionId());

			for (int partitionId = 0; partitionId < nbPartitions; partitionId++) {

				final IStorePartitionVersion partitionOld = storeOld.getPartition(partitionId);
				final IStorePartitionVersion partitionNew = storeNew.getPartition(partitionId);

				// Ids missing from both versions are gaps and publish nothing.
				if ((Objects.nonNull(partitionNew)) || (Objects.nonNull(partitionOld))) {
					if(Objects.nonNull(partitionNew)) { // if partition "added" or not dropped

						IPair<List<int[]>, IStorePartitionVersion> droppedPairs = null;
						if (Objects.nonNull(partitionOld)) { // if partition "changed"
							// Stays null when the partition was not dropped between the old
							// version and toEpoch.
							droppedPairs = getDropConditionFieldsAndPartitions(toEpoch, storeOld, partitionOld);
						}

						// Make transaction plan from old and new partition
						final IStorePartitionUpdate partitionUpdate = storeChanges.get(storeId)[partitionId];
						final APartitionTransactionContent transactionContent = new IncrementalPartitionTransactionContentDeleteFirst(
								oldSchemaVersion,
								newSchemaVersion,
								partitionNew.getStoreMetadata().getName(),
								partitionId,
								selectionId,
								partitionNew,
								partitionOld,
								this.flatteningInstructions.get(selectionId),
								this.selectionsMetadata.get(selectionId).getRecordFormat(),
								partitionNew.getMixedWorkloadPool(),
								partitionUpdate,
								droppedPairs);

						// Create and submit catch up publisher
						// Open question : is `parent` a proper parent completer here?
						VallarelThreadPool.submitOrFork(
								partitionNew.getMixedWorkloadPool().getTransactionPool(),
								transactionContent.createPublishTask(
										Collections.singleton(this.delegate),
										parent));
					} else { // Partition's been removed

						// Create transaction plan from old partition
						final APartitionTransactionContent transactionContent =
								new DropPartitionTransactionContent(
										oldSchemaVersion,
										partitionOld.getStoreMetadata().getName(),
										partitionId,
										selectionId,
										this.selectionsMetadata.get(selectionId).getRecordFormat(),
										this.flatteningInstructions.get(selectionId),
										getDropConditionFieldsAndPartitions(toEpoch, storeOld, partitionOld));

						// Create and submit catch up publisher
						// Open question : is `parent` a proper parent completer here?
						VallarelThreadPool.submitOrFork(
								partitionOld.getMixedWorkloadPool().getTransactionPool(),
								transactionContent.createPublishTask(
										Collections.singleton(this.delegate),
										parent));
					}
				}
			}
		}
	}

	/**
	 * Get the {@link IInternalStoreVersion} corresponding to a store in a given schema version.
	 *
	 * @param schemaVersion the given schema version
	 * @param storeId the id of the store
	 * @return the {@link IInternalStoreVersion}
	 */
	protected IInternalStoreVersion getStoreVersion(
			final IInternalDatastoreSchemaVersion schemaVersion,
			final int storeId) {
		final IStoreVersion storeVersion = schemaVersion.getStore(storeId);
		return DatastoreStructureUtil.unwrap(storeVersion);
	}

	/**
	 * @param toEpoch epoch of the version we are querying over
	 * @param store {@link IInternalStoreVersion} corresponding to epoch of published transaction
	 * @param partition {@link IStorePartitionVersion} corresponding to epoch of published transaction
	 * @return pairs of conditions and partitions that have been dropped in between
	 * 		<code>store</code> included and the version at <code>toEpoch</code>, or <code>null</code>
	 * 		if the partition has not been dropped
	 */
	protected IPair<List<int[]>, IStorePartitionVersion> getDropConditionFieldsAndPartitions(
			final long toEpoch,
			final IInternalStoreVersion store,
			final IStorePartitionVersion partition) {
		// Precondition: the walk starts at or before toEpoch, otherwise no transition would be
		// visited.
		assert store.getEpochId() <= toEpoch : store.getEpoch();

		final Set<TIntSet> dropConditionFields = new HashSet<>();

		IInternalStoreVersion currentStore = store;
		IInternalStoreVersion.IStoreTransition transition;
		boolean partitionHasBeenDropped = false;
		// For as long as the transition is retrieved & its version is before or equal to toEpoch
		while (((transition = currentStore.getTransition()) != null) && (transition.getVersion().getEpochId() <= toEpoch)) {
			final IInternalStoreVersion.IDropHistory dropHistory =
					transition.getDropHistory().get(partition.getPartitionId());
			if (null != dropHistory) {
				partitionHasBeenDropped = true;
				dropConditionFields.addAll(dropHistory.getDropConditionFields());
			}
			currentStore = transition.getVersion();
		}
		// Null when no crossed transition dropped this partition id.
		if (partitionHasBeenDropped) {
			return new Pair<>(
					dropConditionFields.stream().map(TIntSet::toArray).collect(Collectors.toList()),
					partition);
		}
		return null;
	}

}
