/*
 * Applies a structural schema change to a multi-version datastore as a single transaction.
 * prepareCommit takes the head of each branch known to the epoch mapper and registers every base
 * reachable from them in a shared rewrite context. It then respawns partition bases under the new
 * metadata, lets the plan's visitors update structures and flatten records, builds the new schema
 * base, and rewrites all versions onto new heads. commit records those heads in the new history,
 * calls the commit callback with the last head, then runs the after-commit actions. newBase is
 * only assigned late in prepareCommit and is cleared by commit and rollback, so the store lookups
 * throw outside that window. Nested views expose partitions during record flattening by pairing
 * each previous base with its next base in the context.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IInsertionTimeUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.IUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.impl.AUniqueRecordIndexBase;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.database.datastore.private_.reference.impl.AConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.datastore.private_.structure.impl.BaseRewriterVisitor;
import com.ixdaro.database.datastore.private_.structure.impl.DatastoreSchemaFactory;
import com.ixdaro.database.datastore.private_.structure.impl.StoreMetadataHolder;
import com.ixdaro.database.datastore.private_.structure.impl.StructureDictionaryManager;
import com.ixdaro.database.datastore.private_.structure.impl.VersionRecorderVisitor;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArray;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Acts both as the transaction driven through prepareCommit and commit, and as the store-lookup
 * context handed to the plan visitors and to newly built stores.
 */
public class DatastoreStructuralTransaction implements ITransaction, IDatastoreTransactionContext {

	/** The previous base. */
	@Getter
	protected final DatastoreSchemaBase previousBase;

	/** The previous datastore structure. */
	protected final IInternalDatastoreStructure previousStructure;

	/** The new base. */
	protected DatastoreSchemaBase newBase;

	/** The new datastore structure. */
	protected final IInternalDatastoreStructure newStructure;

	/** The trigger called after commit. */
	protected final Consumer<DatastoreSchemaVersion> onCommit;

	/** The current plan. */
	protected final IStructureUpdatePlan plan;

	/** Epoch mapper for the version rewrite. */
	@Getter
	protected final IEpochMapper epochMapper;

	/** The current version history (needed to do the meta version rewrite). */
	protected final IVersionHistory<IInternalDatastoreSchemaVersion> history;

	/** The collection of new heads meant to replace the previous ones in the version history. */
	protected List<IInternalDatastoreSchemaVersion> newHeads;

	/** Actions that will be performed after the commit. */
	protected final List<Runnable> afterCommitActions;

	/**
	 * The new {@link MultiVersionStorePartition} arrays registered per store name.
	 */
	protected final Map<String, MultiVersionStorePartition[]> newMvPartitionsByStore = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param currentBase the current base
	 * @param updatedStructure the updated structure
	 * @param updatePlan the plan
	 * @param onCommit the code called on commit
	 * @param afterCommitActions actions that will be performed after the commit
	 * @param epochMapper the epoch mapper
	 */
	public DatastoreStructuralTransaction(
			final DatastoreSchemaBase currentBase,
			final IInternalDatastoreStructure updatedStructure,
			final IStructureUpdatePlan updatePlan,
			final Consumer<DatastoreSchemaVersion> onCommit,
			final List<Runnable> afterCommitActions,
			final IEpochMapper epochMapper) {
		// The previous structure and the version history are read once here from the current base;
		// newBase stays null until prepareCommit builds it.
		this.previousBase = currentBase;
		this.previousStructure = currentBase.getDatastoreStructure();
		this.newStructure = updatedStructure;
		this.plan = updatePlan;
		this.onCommit = onCommit;
		this.afterCommitActions = afterCommitActions;
		this.epochMapper = epochMapper;
		this.history = currentBase.getVersionHistory();
	}

	public IDatastoreSchemaMetadata getPreviousDatastoreMetadata() {
		// isNewStore uses this to compare store names and ids of the previous schema against the
		// new metadata.
		return this.previousBase.getQueryMetadata().getMetadata();
	}
	
	@Override
	public int getMaxStoreId() {
		// Each lookup on the new schema is guarded the same way: it works only after prepareCommit
		// has assigned newBase and before commit or rollback clears it.
		if (this.newBase != null) {
			return this.newBase.getMaxStoreId();
		} else {
			throw new IllegalStateException("The new structure is not defined yet");
		}
	}

	@Override
	public IMultiVersionStore getStore(final int id) {
		if (this.newBase != null) {
			// The message supplier runs only on failure, so an id whose slot in the new base is
			// null raises a NullPointerException naming that id.
			return Objects.requireNonNull(this.newBase.getStore(id), () -> "Store " + id + " is not defined.");
		} else {
			throw new IllegalStateException("The new structure is not defined yet");
		}
	}

	@Override
	public MultiVersionStore getStore(final String storeName) {
		if (this.newBase != null) {
			return Objects.requireNonNull(
					this.newBase.getStore(storeName),
					() -> "Store " + storeName + " is not defined.");
		} else {
			throw new IllegalStateException("The new structure is not defined yet");
		}
	}

	/**
	 * Returns the store with the given name from the previous schema base.
	 *
	 * @param storeName the name of the store to look for
	 * @return the store
	 */
	public MultiVersionStore getPreviousStore(final String storeName) {
		// This works in any phase, because previousBase is final and set in the constructor,
		// unlike newBase.
		return Objects.requireNonNull(
				this.previousBase.getStore(storeName),
				() -> "Store " + storeName + " is not defined.");
	}

	@Override
	public List<IMultiVersionStore> getReferencingStores(final String storeName) {
		if (this.newBase != null) {
			// The keys of the edges pointing at storeName are resolved as store names through
			// getStore(String), so any key missing from the new base throws.
			return this.newBase.getStoreGraph()
					.getEdgesTo(storeName)
					.keySet()
					.stream()
					.<IMultiVersionStore>map(this::getStore)
					.toList();
		} else {
			throw new IllegalStateException("The new structure is not defined yet");
		}
	}

	/**
	 * Creates a collection of new store ids.
	 *
	 * @return the collection of new store ids
	 */
	public Set<Integer> getNewStoreIds() {
		// Example: the new structure holds ids 1 and 4 and the previous maximum is 3. Id 4 is kept
		// because it is above 3, and id 1 is kept only if the previous base has no store at 1. If
		// the new structure has no stores, the result is empty. If the previous one had none,
		// every new id is returned.
		final int newMaxId = this.newStructure.getMaxStoreId().orElse(-1);
		if (newMaxId < 0) {
			return Collections.emptySet();
		}

		Stream<Integer> storeIds =
				this.newStructure.getStoreNames()
						.stream()
						.map(this.newStructure::getStoreId);

		final int currentMaxId = this.previousStructure.getMaxStoreId().orElse(-1);
		if (currentMaxId >= 0) {
			storeIds =
					storeIds.filter(
							i ->
									i > currentMaxId
											|| this.previousBase.getStore(i) == null);
		}

		return storeIds.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Register the new {@link MultiVersionStorePartition} array of a new store.
	 *
	 * @param storeName the store name
	 * @param newMvPartitions the new {@link MultiVersionStorePartition} array
	 */
	public void registerNewMvStorePartitions(
			String storeName,
			MultiVersionStorePartition[] newMvPartitions) {
		// putIfAbsent returns the earlier array when one exists, so a second registration throws
		// and leaves the first array in place; respawnMvStorePartitions later prefers these
		// registered arrays over respawning.
		if (newMvPartitionsByStore.putIfAbsent(storeName, newMvPartitions) != null) {
			throw new IllegalStateException(
					"You cannot register a MultiVersionStorePartition array for the same store twice: "
							+ storeName);
		}
	}

	@Override
	public boolean isEmpty() {
		// Always false, so commit always runs its body.
		return false;
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		// One head per branch mapped by the epoch mapper; every later step of the rewrite starts
		// from these heads.
		final List<IInternalDatastoreSchemaVersion> heads = this.epochMapper.getBranches()
				.stream()
				.map(this.history::getHead)
				.toList();
		// The context tracks, for each previous base, its replacement ("next base"), and it
		// filters stores with isStoreRetained.
		final DatastoreBaseRewriteContext baseContext =
				new DatastoreBaseRewriteContext(heads, this::isStoreRetained);
		// The steps below run in order, and each one reads the next bases registered by the steps
		// before it. For example, respawnMvStorePartitions needs the partition bases created by
		// the recreate step.
		registerAllBases(heads, baseContext);
		recreateAllStorePartitionBasesAndTheirUnderlyingMultiversions(baseContext);
		updatePartitionStructures(baseContext);
		rewritePartitionContents(baseContext);
		propagatePartitionChanges(baseContext);
		// From this assignment on, getStore, getMaxStoreId and getReferencingStores stop throwing
		// for the rest of the preparation.
		this.newBase = buildNewDatastoreSchemaBase(baseContext);
		// Adapts the context's per-store, per-partition deletion check to the key type that
		// VersionRewriteContext expects.
		final Predicate<VersionRewriteContext.PartitionKey> isPartitionDeleted =
				partitionKey ->
						baseContext.isPartitionDeleted(
								partitionKey.getStoreName(),
								partitionKey.getPartitionId());
		// Versions are rewritten by mapping each old base to its next base in the context and each
		// epoch through the epoch mapper.
		final VersionRewriteContext versionContext =
				new VersionRewriteContext(baseContext::getNextBase, this.epochMapper, isPartitionDeleted);
		createVersionsOfNewComponents(heads, baseContext, versionContext);
		// Kept for commit, which records them into the new base's history.
		this.newHeads = rewriteAllVersions(heads, versionContext);
	}

	/**
	 * Checks whether a store is retained.
	 *
	 * @param previousStoreMetadata the metadata of the store in the previous schema
	 * @return is the store retained?
	 */
	private boolean isStoreRetained(final IStoreMetadata previousStoreMetadata) {
		// A store counts as retained only if its name is still present and its id is unchanged.
		// Example: "s" with id 2 before and id 5 after is treated as dropped and recreated, so it
		// is not retained.
		final String storeName = previousStoreMetadata.getName();
		final IDatastoreSchemaMetadata newMetadata =
				this.plan.getStoreMetadataHolder().getSchemaMetadata();
		// Both conditions are needed, because a recreated store keeps its name but gets a new id.
		return newMetadata.getStoreNames()
				.contains(storeName)
				&& newMetadata.getStoreId(storeName) == previousStoreMetadata.getId();
	}

	/**
	 * Iterate over all MVCC vertices and register their bases.
	 *
	 * @param heads versions to start the traversal from, one per branch
	 * @param baseContext where bases are held
	 */
	private void registerAllBases(
			final Collection<IInternalDatastoreSchemaVersion> heads,
			final DatastoreBaseRewriteContext baseContext) {
		// Each head walks its underlying bases with the context's retained-store filter and uses
		// registerBase as the callback. This fills the set of previous bases that the later steps
		// replace.
		heads.forEach(
				head ->
						head.registerUnderlyingBases(baseContext.getRetainedStoreFilter(), baseContext::registerBase));
	}

	/**
	 * Recreate all store partitions of the new schema by copying and updating the previous store
	 * partitions objects of the previous schema.
	 *
	 * @param baseContext contains representations of all version vertices
	 */
	private void recreateAllStorePartitionBasesAndTheirUnderlyingMultiversions(
			final DatastoreBaseRewriteContext baseContext) {
		// Every previous partition base registered in the context gets a replacement built from
		// the new store metadata and internals.
		final StoreMetadataHolder storeMetadataHolder = this.plan.getStoreMetadataHolder();
		final IDatastoreSchemaMetadata newMetadata = storeMetadataHolder.getSchemaMetadata();
		final Function<String, StoreInternals> storeInternalsSupplier =
				storeMetadataHolder.getStoreInternalsSupplier();
		final Predicate<String> isStoreRemoved =
				storeName -> !newMetadata.getStoreGraph().containsKey(storeName);
		final Collection<StorePartitionBase> previousPartitionBases =
				baseContext.getPreviousStorePartitionBases();
		for (final StorePartitionBase previousPartitionBase : previousPartitionBases) {
			baseContext.updateBase(
					previousPartitionBase,
					currentPartitionBase -> {
						// No earlier step replaces partition bases, so the current base handed in
						// must still be the previous instance.
						assert currentPartitionBase == previousPartitionBase : currentPartitionBase;
						final String storeName = previousPartitionBase.getMetadata().getName();
						// Only retained stores' partitions were registered, so a store absent from
						// the new store graph should never show up here.
						assert !isStoreRemoved.test(storeName) : storeName;
						final IStoreMetadata newStoreMetadata = newMetadata.getStoreMetadata(storeName);
						final StoreInternals newStoreInternals = storeInternalsSupplier.apply(storeName);
						// The content tree and the references are respawned with
						// replacePreviousBase, so each copied sub-base, such as record sets,
						// indexes and references, is recorded as the next base of its original.
						final StorePartitionContent newContent =
								respawnStorePartitionContent(previousPartitionBase, baseContext::replacePreviousBase);
						final List<IMultiVersionConcreteReference> newReferences =
								respawnExistingReferences(
										previousPartitionBase, newStoreMetadata, baseContext::replacePreviousBase);
						return createNewStorePartitionBase(
								previousPartitionBase, newStoreMetadata, newStoreInternals, newContent, newReferences);
					});
		}
	}

	private StorePartitionContent respawnStorePartitionContent(
			final StorePartitionBase previousPartitionBase,
			final BiConsumer<Object, Object> replaceExistingBase) {
		final StorePartitionContent originalContent = previousPartitionBase.getContent();
		return originalContent.spawnMultiVersionTree(replaceExistingBase);
	}

	private List<IMultiVersionConcreteReference> respawnExistingReferences(
			final StorePartitionBase previousPartitionBase,
			final IStoreMetadata newStoreMetadata,
			final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> replaceExistingBase) {
		// Produces one entry per reference in the new metadata, in that order, matched by name
		// against the previous partition. A reference with no previous counterpart yields null at
		// its position, which keeps list positions aligned with the metadata indexes.
		return newStoreMetadata.getReferencesMetadata().stream()
				.map(
						refMetadata -> {
							final Optional<IMultiVersionConcreteReference> oldMvRefIfAny =
									previousPartitionBase.getReferences().stream()
											.filter(mvRef -> mvRef.getMetadata().getName().equals(refMetadata.getName()))
											.findAny();
							return oldMvRefIfAny
									.map(
											mvRef ->
													mvRef.spawnWithNewMetadata(
															replaceExistingBase, refMetadata, newStoreMetadata))
									.orElse(null);
						})
				.collect(Collectors.toList());
	}

	private StorePartitionBase createNewStorePartitionBase(
			final StorePartitionBase previousPartitionBase,
			final IStoreMetadata newStoreMetadata,
			final StoreInternals newStoreInternals,
			final StorePartitionContent newContent,
			final List<IMultiVersionConcreteReference> newReferences) {
		// The partition id, the initial-transaction flag and the pool carry over from the previous
		// base; the metadata, internals, content and references come from the new schema.
		return new StorePartitionBase(
				newStoreMetadata,
				newStoreInternals,
				previousPartitionBase.getPartitionId(),
				newContent,
				newReferences,
				previousPartitionBase.isInitialTransactionPossible(),
				previousPartitionBase.getMixedWorkloadPool());
	}

	/**
	 * Updates the data structures of the partitions and recreate the corresponding record sets
	 * accordingly
	 */
	private void updatePartitionStructures(final DatastoreBaseRewriteContext baseContext) {
		// Plan visitors receive this transaction and the shared context. prepareCommit runs them
		// in a fixed order: preparer, then rewriter, then version recorder.
		this.plan.accept(new BasePreparerVisitor(this, baseContext));
	}

	/** Flattens records to accommodate structural changes */
	private void rewritePartitionContents(final DatastoreBaseRewriteContext baseContext) {
		this.plan.accept(new BaseRewriterVisitor(this, baseContext));
		// Runs after the rewriter visitor, so it works on the record set bases that the visitor
		// left in the context.
		rewriteVersionColumns(baseContext);
	}

	/**
	 * Rewrites the mapping of record versions.
	 *
	 * @param baseContext holds representations of current versioned objects
	 */
	private void rewriteVersionColumns(final DatastoreBaseRewriteContext baseContext) {
		// For each partition, this selects its record set base and rewrites the version column of
		// the next record set base through the epoch mapper.
		baseContext.updateEachBase(
				PartitionOperationUtil::getRecordSetBase,
				(partitionId, nextRecordSetBase) -> nextRecordSetBase.rewriteVersionColumn(this.epochMapper));
	}

	/**
	 * Step for propagating partition changes; currently does nothing.
	 *
	 * @param baseContext holds base representations
	 */
	private void propagatePartitionChanges(final DatastoreBaseRewriteContext baseContext) {
	}

	/**
	 * Rebuilds the schema metadata and the stores based on the current bases.
	 *
	 * @param baseContext holds representations of current versioned objects
	 * @return the rebuilt schema
	 */
	private DatastoreSchemaBase buildNewDatastoreSchemaBase(
			final DatastoreBaseRewriteContext baseContext) {
		// Builds an array indexed by store id from 0 to the maximum id. Example: ids 0, 1 and 4
		// give a length of 5, with null at slots 2 and 3. With no stores, rangeClosed(0, -1) is
		// empty and so is the array.
		final StoreMetadataHolder storeMetadataHolder = this.plan.getStoreMetadataHolder();
		final IDatastoreSchemaMetadata newMetadata = storeMetadataHolder.getSchemaMetadata();
		final Function<String, StoreInternals> storeInternalsSupplier =
				storeMetadataHolder.getStoreInternalsSupplier();
		final MultiVersionStore[] stores =
				IntStream.rangeClosed(0, newMetadata.getMaxStoreId().orElse(-1))
						.mapToObj(newMetadata::getStoreMetadata)
						.map(
								storeMetadata ->
										storeMetadata == null
												? null
												: buildMvStore(
													storeMetadata, storeInternalsSupplier.apply(storeMetadata.getName()), baseContext))
						.toArray(MultiVersionStore[]::new);
		final DatastoreSchemaBase newSchemaBase = createNewDatastoreSchemaBase(newMetadata, stores);
		// Registering the new schema base as the next base of the previous one lets the version
		// rewrite map schema versions onto it.
		baseContext.replacePreviousBase(this.previousBase, newSchemaBase);
		return newSchemaBase;
	}

	/**
	 * Builds the new multi-version store. Creates the instance if new or updates the partitions and
	 * references.
	 *
	 * @param newStoreMetadata metadata of the new store instance
	 * @param newStoreInternals store internals of the new store instance
	 * @param baseContext holds representations of current versioned objects
	 * @return the rebuilt store
	 */
	private MultiVersionStore buildMvStore(
			final IStoreMetadata newStoreMetadata,
			final StoreInternals newStoreInternals,
			final DatastoreBaseRewriteContext baseContext) {
		// New or recreated stores are built from scratch; existing ones are reused or rebuilt from
		// their replaced bases.
		if (isNewStore(newStoreMetadata)) {
			return createNewMvStore(newStoreMetadata, newStoreInternals);
		} else {
			return recreateExistingMvStore(newStoreMetadata, newStoreInternals, baseContext);
		}
	}

	/**
	 * Checks whether the store is new
	 *
	 * @param newStoreMetadata the metadata of the new store
	 * @return true if the store is new, false otherwise
	 */
	private boolean isNewStore(final IStoreMetadata newStoreMetadata) {
		// Example: a previous "s" with id 2 and a new "s" with id 5 count as new, so none of the
		// old store's partitions are reused.
		final String storeName = newStoreMetadata.getName();
		final IDatastoreSchemaMetadata previousDatastoreMetadata = this.getPreviousDatastoreMetadata();
		if (!previousDatastoreMetadata.getStoreNames().contains(storeName)) {
			// The store did not exist and is a new one
			return true;
		}
		// We have a store with the same name. We must check the old metadata of the store to see if the
		// store id has changed, meaning we have recreated the store.
		return previousDatastoreMetadata.getStoreId(storeName) != newStoreMetadata.getId();
	}

	private MultiVersionStore createNewMvStore(
			final IStoreMetadata newStoreMetadata,
			final StoreInternals newStoreInternals) {
		// A fresh store starts with no partitions from the previous schema.
		final MultiVersionStore newStore = new MultiVersionStore(newStoreMetadata, newStoreInternals);

		// Attach this transaction to the store until the commit
		this.setTransactionContext(newStore);
		return newStore;
	}

	private void setTransactionContext(final MultiVersionStore store) {
		// The context is detached again by an after-commit action, so the store points at this
		// transaction only until commit has run.
		store.setTransactionContext(this);
		this.afterCommitActions.add(
				(Runnable) store::unsetTransactionContext);
	}

	private MultiVersionStore recreateExistingMvStore(
			final IStoreMetadata newStoreMetadata,
			final StoreInternals newStoreInternals,
			final DatastoreBaseRewriteContext baseContext) {
		// A store whose metadata and internals are both unchanged is returned as the same
		// instance; otherwise its base is replaced through updateBase, so the context maps the old
		// store base to the new one.
		final MultiVersionStore previousMvStore = this.getPreviousStore(newStoreMetadata.getName());
		if (this.hasMvStoreChanged(previousMvStore, newStoreMetadata, newStoreInternals)) {
			final StoreBase newStoreBase =
					baseContext.updateBase(
							previousMvStore.getBase(),
							currentStoreBase ->
									recreateStoreBase(currentStoreBase, newStoreMetadata, newStoreInternals, baseContext));
			final MultiVersionStore newMvStore = new MultiVersionStore(newStoreBase);
			this.setTransactionContext(newMvStore);
			return newMvStore;
		} else {
			return previousMvStore;
		}
	}

	private boolean hasMvStoreChanged(
			final MultiVersionStore store,
			final IStoreMetadata newStoreMetatada,
			final StoreInternals newStoreInternals) {
		// The comparison relies on equals, so any difference in metadata or internals triggers a
		// rebuild.
		return !store.getMetadata().equals(newStoreMetatada)
		|| !store.getBase().getStoreInternals().equals(newStoreInternals);
	}

	private StoreBase recreateStoreBase(
			final StoreBase currentStoreBase,
			final IStoreMetadata newStoreMetadata,
			final StoreInternals newStoreInternals,
			final DatastoreBaseRewriteContext baseContext) {
		// Partitions are rebuilt first, and then both kinds of update-where triggers are copied
		// onto the new base.
		final MultiVersionStorePartition[] partitions =
				this.respawnMvStorePartitions(currentStoreBase, baseContext);
		final StoreBase newStoreBase =
				new StoreBase(
						newStoreMetadata,
						newStoreInternals,
						partitions,
						currentStoreBase.isInitialTransactionPossible());
		currentStoreBase
				.getInsertionTimeUpdateWhereTriggers()
				.forEach(
						(final IInsertionTimeUpdateWhereInfo t) -> {
							// forEach lambdas cannot throw the checked
							// DatastoreTransactionException, so it is wrapped in an unchecked
							// exception.
							try {
								newStoreBase.registerInsertionTimeUpdateWhereTrigger(t);
							} catch (final DatastoreTransactionException e) {
								throw new IxdaRoRuntimeException(e);
							}
						});
		currentStoreBase
				.getCommitTimeUpdateWhereTriggers()
				.forEach(
						(final IUpdateWhereInfo t) -> {
							try {
								newStoreBase.registerCommitTimeUpdateWhereTrigger(t);
							} catch (final DatastoreTransactionException e) {
								throw new IxdaRoRuntimeException(e);
							}
						});
		return newStoreBase;
	}

	private MultiVersionStorePartition[] respawnMvStorePartitions(
			final StoreBase previousStoreBase,
			final DatastoreBaseRewriteContext baseContext) {
		final String storeName = previousStoreBase.getMetadata().getName();
		// An array registered through registerNewMvStorePartitions takes precedence over
		// rebuilding from the previous partitions.
		if (this.newMvPartitionsByStore.containsKey(storeName)) {
			return this.newMvPartitionsByStore.get(storeName);
		} else {
			// Keeps the previous array length. Null slots stay null, and every other slot wraps
			// the next partition base that the recreate step registered.
			return IntStream.range(0, previousStoreBase.partitions.length)
					.mapToObj(
							partitionId -> {
								final MultiVersionStorePartition previousMvPartition =
										previousStoreBase.getPartition(partitionId);
								if (previousMvPartition == null) {
									return null;
								}
								final StorePartitionBase currentPartitionBase =
										baseContext.getNextBase(previousMvPartition.getBase());
								return MultiVersionStorePartition.create(currentPartitionBase, null);
							})
					.toArray(MultiVersionStorePartition[]::new);
		}
	}

	private DatastoreSchemaBase createNewDatastoreSchemaBase(
			final IDatastoreSchemaMetadata newMetadata,
			final MultiVersionStore[] allStores) {
		// The database id and creation context carry over; the store graph and dictionary manager
		// are derived from the new stores and the new structure.
		return new DatastoreSchemaBase(
				this.previousBase.getDatabaseId(),
				this.newStructure,
				newMetadata,
				allStores,
				DatastoreSchemaFactory.createStoreGraph(allStores),
				new StructureDictionaryManager(this.newStructure),
				this.previousBase.creationContext);
	}

	/**
	 * Create store partition versions to reflect the changes in the partition base.
	 *
	 * @param heads versions to start visiting the relations from
	 * @param baseContext contains bases
	 * @param versionContext contains versions
	 */
	private void createVersionsOfNewComponents(
			final Collection<IInternalDatastoreSchemaVersion> heads,
			final DatastoreBaseRewriteContext baseContext,
			final IVersionTreeRewriting.IVersionRewriteContext versionContext) {
		// Third plan pass: with newBase now set, the recorder creates versions reflecting the
		// changed partition bases within the version context.
		final VersionRecorderVisitor versionedChanges =
				new VersionRecorderVisitor(this, baseContext, heads, versionContext);
		this.plan.accept(versionedChanges);
	}

	/**
	 * Recreates versions of references and partitions.
	 *
	 * @param heads heads of all the branches in the version history
	 * @param versionContext new versions
	 * @return new heads
	 */
	private List<IInternalDatastoreSchemaVersion> rewriteAllVersions(
			final Collection<IInternalDatastoreSchemaVersion> heads,
			final IVersionTreeRewriting.IVersionRewriteContext versionContext) {
		// Heads from highest epoch to lowest epoch:
		// Each of them gets rewritten (if not already rewritten) along with all its ancestors.
		return heads.stream() //
				.sorted(Comparator.comparingLong(IVersion::getEpochId).reversed()) //
				.map(versionContext::getRewrittenVersion) //
				// This sort guarantees that the new heads are connected in the same way as the previous ones.
				.sorted(Comparator.comparingLong(IVersion::getEpochId)) //
				.collect(Collectors.toList());
	}

	@Override
	public void commit(final IEpoch epoch) {
		// isEmpty is always false here, so this branch always runs.
		if (!this.isEmpty()) {
			final IVersionHistory<IInternalDatastoreSchemaVersion> newHistory =
					this.newBase.getVersionHistory();
			// Heads arrive sorted by ascending epoch, so each is recorded and its epoch committed
			// in that order.
			this.newHeads.forEach(newHistory::record);
			this.newHeads.stream().map(IVersion::getEpoch).forEach(newHistory::onCommit);
			// The last head has the highest epoch; it is cast to DatastoreSchemaVersion for the
			// callback.
			this.onCommit.accept((DatastoreSchemaVersion) ListUtil.getLast(this.newHeads));
			// Runs after the callback; these actions include unsetting the transaction context on
			// stores created by buildMvStore.
			this.afterCommitActions.forEach(Runnable::run);
			// Clearing newBase makes the lookups on the new schema throw again.
			this.newBase = null;
		}
	}

	@Override
	public void rollback() {
		// Only discards the new base; newHeads and the after-commit actions are left untouched.
		this.newBase = null;
	}

	/**
	 * Callers that need partition views during flattening get them from
	 * DatastoreStructuralTransactionView instead.
	 */
	@Override
	public List<IStorePartitionView> getPartitions(final String storeName) {
		// Not supported by a structural transaction.
		throw new UnsupportedOperationException();
	}

	@Override
	public IStorePartitionView getPartition(final String storeName, final int partitionId) {
		// Not supported by a structural transaction.
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds a view for flattening one partition's records, anchored on the record set base
	 * currently being rewritten.
	 */
	public IDatastoreView createDatastoreViewForRecordFlatteningInStructuralTransaction(final DatastoreBaseRewriteContext baseContext,
			final String baseStoreName, final int partitionId, final IRecordSetBase currentRecordSetBase) {
		return new DatastoreStructuralTransactionView(baseContext, baseStoreName, partitionId, currentRecordSetBase);
	}

	/**
	 * Serves partition lookups by pairing previous partition bases with their next bases in the
	 * context. Only single-partition lookups are supported.
	 */
	private static class DatastoreStructuralTransactionView implements IDatastoreView{

		private final DatastoreBaseRewriteContext baseContext;
		private final StorePartitionBase previousBaseStorePartitionBase;

		public DatastoreStructuralTransactionView(final DatastoreBaseRewriteContext baseContext, final String baseStoreName,
				final int partitionId, final IRecordSetBase currentRecordSetBase) {
			this.baseContext = baseContext;
			this.previousBaseStorePartitionBase = retrievePreviousBaseStorePartitionBase(this.baseContext, baseStoreName, partitionId, currentRecordSetBase);
		}
		
		private static StorePartitionBase retrievePreviousBaseStorePartitionBase(final DatastoreBaseRewriteContext baseContext, final String baseStoreName, final int partitionId, final IRecordSetBase currentRecordSetBase) {
			// A store partition may have one previous base per branch; the matching one is the
			// base whose record set's next base equals the current record set.
			for(final StorePartitionBase previousStorePartitionBase : baseContext.getPreviousStorePartitionBases(baseStoreName, partitionId)) {
				final IRecordSetBase previousRecordSetBase = previousStorePartitionBase.getContent().getRecords().getBase();
				if (baseContext.getNextBase(previousRecordSetBase).equals(currentRecordSetBase)) {
					return previousStorePartitionBase;
				}
			}
			// Thrown when no previous partition base maps to the given record set.
			throw new IllegalStateException("No corresponding previous StorePartitionBase has been found.");
		}

		@Override
		public IStorePartitionView getPartition(final String storeName, final int partitionId) {
			final StorePartitionBase previousStorePartitionBase;
			// The anchored store resolves to its anchored base; the asserted partition id must
			// match the one used at construction.
			if (this.previousBaseStorePartitionBase.getMetadata().getName().equals(storeName)) {
				assert this.previousBaseStorePartitionBase.getPartitionId() == partitionId : "Different partitons of the same store cannot be used in the same view.";
				previousStorePartitionBase = this.previousBaseStorePartitionBase;
			} else {
				// Other stores are expected to have a single previous base. With assertions
				// disabled, the first one is used.
				final List<StorePartitionBase> previousStorePartitionBases = this.baseContext.getPreviousStorePartitionBases(storeName, partitionId);
				assert previousStorePartitionBases.size() == 1 : "Cannot happen as references cannot be used to initialize the new field when there are several branches.";
				previousStorePartitionBase = previousStorePartitionBases.get(0);
			}
			
			// The view reads the metadata and id from the next base, and reaches the data through
			// previous-to-next base lookups.
			return new StorePartitionStructuralTransactionView(previousStorePartitionBase, this.baseContext.getNextBase(previousStorePartitionBase), this.baseContext);
		}

		@Override
		public List<? extends IStorePartitionView> getPartitions(String storeName) {
			// Listing every partition of a store is not supported in this view.
			throw new UnsupportedOperationException();
		}
		
	}

	/**
	 * Wraps one partition during the rewrite, answering from the next bases of the previous
	 * partition's components.
	 */
	@AllArgsConstructor
	private static class StorePartitionStructuralTransactionView implements IStorePartitionView {

		private final StorePartitionBase previousStorePartitionBase;
		private final StorePartitionBase currentStorePartitionBase;
		private final DatastoreBaseRewriteContext baseContext;

		@Override
		public IStoreMetadata getStoreMetadata() {
			return this.currentStorePartitionBase.getMetadata();
		}

		@Override
		public int getPartitionId() {
			return this.currentStorePartitionBase.getPartitionId();
		}

		@Override
		public IRecordSetView getRecords() {
			// The cast assumes a columnar record set; the view wraps the rewritten record set base
			// that the context maps it to.
			final ColumnarRecordSet previousRecordSetBase = (ColumnarRecordSet) this.previousStorePartitionBase
				.getContent()
				.getRecords()
				.getBase();
			final ColumnarRecordSet currentRecordSetBase = this.baseContext.getNextBase(previousRecordSetBase);
			return new ColumnarRecordSet.ColumnarRecordSetStructuralTransactionView(currentRecordSetBase);
		}

		@Override
		public IConcreteReference getConcreteReference(final int index) {
			// The index refers to the new metadata, while the previous partition is looked up by
			// name, so indexes may differ between the two schemas.
			final String referenceName =
					this.getStoreMetadata()
							.getReferencesMetadata()
							.get(index)
							.getName();
			final AConcreteReferenceBase previousReferenceBase = (AConcreteReferenceBase) this.previousStorePartitionBase
					.getReference(referenceName)
					.getBase();
			final AConcreteReferenceBase currentReferenceBase = this.baseContext.getNextBase(previousReferenceBase);
			return new AConcreteReferenceBase.ConcreteReferenceStructuralTransactionView(currentReferenceBase);
		}

		@Override
		public IUniqueRecordIndex[] getUniqueIndexes() {
			// Positions follow the previous content's unique indexes, and each one is paired with
			// its master-branch mapping.
			final int numPreviousUniqueIndexes = this.previousStorePartitionBase.getContent().getUniqueIndexes().length;
			return IntStream.range(0, numPreviousUniqueIndexes)
					.boxed()
					.map(this::getUniqueIndexWithMasterBanchMapping)
					.toArray(IUniqueRecordIndex[]::new);
		}

		private IUniqueRecordIndex getUniqueIndexWithMasterBanchMapping(final int position) {
			final AUniqueRecordIndexBase<?> previousUniqueIndexBase = (AUniqueRecordIndexBase<?>) this.previousStorePartitionBase
					.getContent()
					.getUniqueIndexes()[position]
					.getBase();
			final AUniqueRecordIndexBase<?> currentUniqueIndexBase = this.baseContext.getNextBase(previousUniqueIndexBase);
			final IIntegerArray indexDataForMasterBranch = this.getMasterBranchMapping(position);

			return new AUniqueRecordIndexBase.UniqueRecordIndexStructuralTransactionView(currentUniqueIndexBase, indexDataForMasterBranch);
		}

		private IIntegerArray getMasterBranchMapping(final int position) {
			// Uses the first previous version of this store on the master branch, and takes the
			// mapping of the unique index at this position in this partition. orElseThrow raises
			// NoSuchElementException if no master-branch version exists.
			return this.baseContext.getPreviousStoreVersions(this.getStoreMetadata().getName())
					.stream()
					.filter(storeVersion -> storeVersion.getEpoch().getBranch().equals(IEpoch.MASTER_BRANCH_NAME))
					.map(storeVersion -> storeVersion.getPartition(this.getPartitionId()))
					.map(storePartitionVersion -> storePartitionVersion.getUniqueIndexes()[position])
					.map(IInternalUniqueRecordIndexVersion::getMapping)
					.findFirst().orElseThrow();
		}

		@Override
		public ISecondaryRecordIndex[] getSecondaryIndexes() {
			// Secondary indexes, reference counts, the pool and task submission are not available
			// through this view.
			throw new UnsupportedOperationException();
		}

		@Override
		public int getReferenceCount() {
			throw new UnsupportedOperationException();
		}

		@Override
		public IMixedWorkloadPool getMixedWorkloadPool() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void submitTask(ForkJoinTask<?> task) {
			throw new UnsupportedOperationException();
		}
	}
}
