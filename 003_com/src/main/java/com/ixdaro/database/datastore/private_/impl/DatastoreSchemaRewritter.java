package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.impl.AUniqueRecordIndexBase;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.database.datastore.private_.reference.impl.AConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionRewriteContext;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.datastore.private_.structure.impl.BaseRewriterVisitor;
import com.ixdaro.database.datastore.private_.structure.impl.DatastoreSchemaFactory;
import com.ixdaro.database.datastore.private_.structure.impl.StoreMetadataHolder;
import com.ixdaro.database.datastore.private_.structure.impl.StructureDictionaryManager;
import com.ixdaro.database.datastore.private_.structure.impl.VersionRecorderVisitor;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.IInternalVersionHistory;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArray;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting.IVersionRewriteContext;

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
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Class rewriting various objects contained in the {@link DatastoreSchemaBase} and the {@link DatastoreSchemaVersion}, amongst other things.
 */
public class DatastoreSchemaRewritter implements IDatastoreTransactionContext {

	/**
	 * {@link DatastoreSchemaBase} to rewrite.
	 */
	@Getter
	private final DatastoreSchemaBase previousBase;

	/**
	 * {@link DatastoreStructure} before the structural transaction.
	 */
	private final IInternalDatastoreStructure previousStructure;

	/**
	 * Reference to the new {@link DatastoreSchemaBase}, initialized during {@link #rewrite}.
	 */
	private DatastoreSchemaBase newBase;

	/**
	 * {@link DatastoreStructure} after this structural transaction.
	 */
	private final IInternalDatastoreStructure newStructure;

	/**
	 * Structural transaction plan, describing all operations done during this transaction.
	 */
	private final IStructureUpdatePlan plan;

	/**
	 * Mapper used to rewrite the epochs.
	 */
	@Getter
	private final IEpochMapper epochMapper;

	/**
	 * A list linking {@link DatastoreSchemaVersion} with their corresponding new version, initialized during {@link #rewrite}.
	 */
	private List<SchemaVersionPair> versionPairs;

	/**
	 * Version history of the new {@link DatastoreSchemaBase}, initialized during {@link #rewrite}.
	 */
	@Getter
	private IInternalVersionHistory<IInternalDatastoreSchemaVersion> newHistory;

	/**
	 * List version objects to rewrite for this structural tansaction.
	 */
	private final List<IInternalDatastoreSchemaVersion> versionsToRewrite;

	/**
	 * {@link DatastoreBaseRewriteContext} used to know how to map the previous base parts with their new peers, and to register them.
	 */
	private final DatastoreBaseRewriteContext baseContext;

	/**
	 * Cache for newly defined {@link MultiVersionStorePartition}s.
	 * <p>
	 *     They are reused when the new {@link MultiVersionStore}s are created in this class.
	 * </p>
	 */
	private final Map<String, MultiVersionStorePartition[]> newMvPartitionsByStore = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param currentBase      {@link DatastoreSchemaBase} to rewrite.
	 * @param updatedStructure {@link DatastoreStructure} after this structural transaction.
	 * @param updatePlan       Structural transaction plan, describing all operations done during this transaction.
	 * @param epochMapper      Mapper used to rewrite the epochs.
	 */
	public DatastoreSchemaRewritter(
			final DatastoreSchemaBase currentBase,
			final IInternalDatastoreStructure updatedStructure,
			final IStructureUpdatePlan updatePlan,
			final IEpochMapper epochMapper) {
		this.previousBase = currentBase;
		this.previousStructure = currentBase.getDatastoreStructure();
		this.newStructure = updatedStructure;
		this.plan = updatePlan;
		this.epochMapper = epochMapper;
		// Only non-released versions are captured here, and these are the versions that rewrite
		// processes.
		this.versionsToRewrite = currentBase.getVersionHistory().getNonReleasedVersions();
		// isStoreRetained decides which previous stores have their bases carried over into the new
		// schema.
		this.baseContext = new DatastoreBaseRewriteContext(this.versionsToRewrite, this::isStoreRetained);
	}

	/**
	 * Rewrite all parts of the {@link DatastoreSchemaBase}, and create new {@link DatastoreSchemaVersion}s.
	 */
	public void rewrite() {
		// The order of these steps matters. Bases are registered first, so that each previous
		// partition base has a successor before the visitors update partition structures and then
		// contents. The new schema base is built only after that, and the version rewrite context
		// looks up those final successors.
		registerAllBases(this.versionsToRewrite);
		recreateAllStorePartitionBasesAndTheirUnderlyingMultiversions();

		updatePartitionStructures();
		rewritePartitionContents();

		// Until this assignment, getStore, getMaxStoreId and getReferencingStores throw
		// IllegalStateException. The visitors run in the steps above receive this object as
		// context while the new base is still unset.
		this.newBase = buildNewDatastoreSchemaBase();
		this.newHistory = this.newBase.getVersionHistory();

		final Predicate<DatastoreVersionRewriteContext.PartitionKey> isPartitionDeleted =
				partitionKey -> this.baseContext.isPartitionDeleted(
						partitionKey.storeName(),
						partitionKey.partitionId());
		final IVersionRewriteContext versionContext =
				new DatastoreVersionRewriteContext(
						this.baseContext::getNextBase,
						this.epochMapper,
						isPartitionDeleted);
		createVersionsOfNewComponents(this.versionsToRewrite, versionContext);
		// Rewrites run from the most recent epoch to the oldest, because the stream applies the
		// descending sort before the mapping. The result is then re-sorted in ascending order of
		// the new epoch ids, so callers of getNewVersions get pairs ordered oldest first.
		this.versionPairs = rewriteAllVersions(this.versionsToRewrite, versionContext);
	}

	/**
	 * Reconfigure the discard procedure for all {@link StorePartitionBase}.
	 */
	public void reconfigureDiscardProcedures() {
		// This must run after rewrite, because it needs the successor registered for every
		// previous partition base.
		this.baseContext.getPreviousStorePartitionBases().stream()
				.map(this.baseContext::getNextBase)
				.forEach(StorePartitionBase::configureDiscardProcedure);
	}

	/**
	 * Return the metadata as it was before this structural transaction.
	 *
	 * @return {@link IDatastoreSchemaMetadata} as it was before this structural transaction.
	 */
	public IDatastoreSchemaMetadata getPreviousDatastoreMetadata() {
		return this.previousBase.getQueryMetadata().getMetadata();
	}

	@Override
	public int getMaxStoreId() {
		if (newBase != null) {
			return newBase.getMaxStoreId();
		} else {
			throw new IllegalStateException("The new structure is not defined yet.");
		}
	}

	@Override
	public IMultiVersionStore getStore(final int id) {
		if (newBase != null) {
			// A store id whose slot holds no store fails here with NullPointerException.
			return Objects.requireNonNull(newBase.getStore(id), () -> "Store " + id + " is not defined.");
		} else {
			throw new IllegalStateException("The new structure is not defined yet.");
		}
	}

	@Override
	public MultiVersionStore getStore(final String storeName) {
		if (newBase != null) {
			return Objects.requireNonNull(newBase.getStore(storeName), () -> "Store " + storeName + " is not defined.");
		} else {
			throw new IllegalStateException("The new structure is not defined yet.");
		}
	}

	/**
	 * Return the store with the given name as it was before this structural transaction.
	 *
	 * @param storeName Name of the store to retrieve.
	 * @return Store as it was before this structural transaction.
	 */
	public MultiVersionStore getPreviousStore(final String storeName) {
		return Objects.requireNonNull(this.previousBase.getStore(storeName), () -> "Store " + storeName + " is not defined.");
	}

	@Override
	public List<IMultiVersionStore> getReferencingStores(final String storeName) {
		if (this.newBase != null) {
			// The result lists the stores that have an edge to the given store in the new store
			// graph.
			return this.newBase.getStoreGraph().getEdgesTo(storeName).keySet().stream()
					.map(this::getStore)
					.toList();
		} else {
			throw new IllegalStateException("The new structure is not defined yet.");
		}
	}

	/**
	 * Return the identifiers of stores that where created in this structural transaction.
	 *
	 * @return Set of new store identifiers.
	 */
	public Set<Integer> getNewStoreIds() {
		// An empty new structure yields an empty set.
		final int newMaxId = this.newStructure.getMaxStoreId().orElse(-1);
		if (newMaxId < 0) {
			return Collections.emptySet();
		} else {
			Stream<Integer> storeIds = this.newStructure.getStoreNames().stream().map(this.newStructure::getStoreId);
			final int currentMaxId = this.previousStructure.getMaxStoreId().orElse(-1);
			if (currentMaxId >= 0) {
				// An id counts as new if it is above the previous maximum, or if it reuses a slot
				// that was empty before. For example, previous stores {0, 1, 3} and new stores {0,
				// 1, 2, 3, 4} give {2, 4}. When there were no stores before, every new id is
				// returned.
				storeIds = storeIds.filter(i -> i > currentMaxId || this.previousBase.getStore(i) == null);
			}
			return storeIds.collect(Collectors.toUnmodifiableSet());
		}
	}

	public void registerNewMvStorePartitions(final String storeName, final MultiVersionStorePartition[] newMvPartitions) {
		// Each store may register at most one array. respawnMvStorePartitions later returns this
		// exact array instead of building partitions from the previous store base.
		if (this.newMvPartitionsByStore.putIfAbsent(storeName, newMvPartitions) != null) {
			throw new IllegalStateException("You cannot register a MultiVersionStorePartition array for the same store twice: " + storeName + ".");
		}
	}

	private boolean isStoreRetained(final IStoreMetadata previousStoreMetadata) {
		final String storeName = previousStoreMetadata.getName();
		final IDatastoreSchemaMetadata newMetadata = this.plan.getStoreMetadataHolder().getSchemaMetadata();

		// A store is retained only if its name still exists and keeps the same id. A store dropped
		// and recreated under the same name gets a different id, so it is treated as a new store
		// and its old bases are not carried over.
		return newMetadata.getStoreNames().contains(storeName)
				&& newMetadata.getStoreId(storeName) == previousStoreMetadata.getId();
	}

	// region Base fixes
	private void registerAllBases(final Collection<IInternalDatastoreSchemaVersion> versions) {
		for (final IInternalDatastoreSchemaVersion version : versions) {
			version.registerUnderlyingBases(
					this.baseContext.getRetainedStoreFilter(),
					this.baseContext::registerBase);
		}
	}

	/**
	 * Creates a new {@link StorePartitionBase} for each previous {@link StorePartitionBase}.
	 * <p>
	 *     This method is called before the partition structures are updated (see {@link BasePreparerVisitor}).
	 * </p>
	 */
	private void recreateAllStorePartitionBasesAndTheirUnderlyingMultiversions() {
		final StoreMetadataHolder storeMetadataHolder = this.plan.getStoreMetadataHolder();
		final IDatastoreSchemaMetadata newMetadata = storeMetadataHolder.getSchemaMetadata();
		final Function<String, StoreInternals> storeInternalsSupplier = storeMetadataHolder.getStoreInternalsSupplier();

		final Collection<StorePartitionBase> previousPartitionBases = this.baseContext.getPreviousStorePartitionBases();
		for (final StorePartitionBase previousPartitionBase : previousPartitionBases) {
			this.baseContext.updateBase(previousPartitionBase, currentPartitionBase -> {
				// updateBase must hand back the previous base itself. A second update of the same
				// partition base in this loop would break this, and with it the one-to-one mapping
				// between old and new partition bases.
				assert currentPartitionBase == previousPartitionBase
						: "The previous base " + previousPartitionBase + " should not have been updated yet " + currentPartitionBase + ".";
				final String storeName = previousPartitionBase.getMetadata().getName();
				final IStoreMetadata newStoreMetadata = newMetadata.getStoreMetadata(storeName);
				final StoreInternals newStoreInternals = storeInternalsSupplier.apply(storeName);
				final StorePartitionContent newContent = respawnStorePartitionContent(previousPartitionBase, this.baseContext::replacePreviousBase);
				final List<IMultiVersionConcreteReference> newReferences = respawnExistingReferences(previousPartitionBase, newStoreMetadata, this.baseContext::replacePreviousBase);
				return createNewStorePartitionBase(previousPartitionBase, newStoreMetadata, newStoreInternals, newContent, newReferences);
			});
		}
	}

	private StorePartitionContent respawnStorePartitionContent(final StorePartitionBase previousPartitionBase, final BiConsumer<Object, Object> replaceExistingBase) {
		final StorePartitionContent originalContent = previousPartitionBase.getContent();
		return originalContent.spawnMultiVersionTree(replaceExistingBase);
	}

	private List<IMultiVersionConcreteReference> respawnExistingReferences(
			final StorePartitionBase previousPartitionBase,
			final IStoreMetadata newStoreMetadata,
			final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> replaceExistingBase) {
		// The returned list follows the order of the new store's reference metadata. A reference
		// with no same-named old reference gets a null entry, so positions still match the
		// metadata.
		return newStoreMetadata.getReferencesMetadata().stream()
				.map(refMetadata -> {
					final Optional<IMultiVersionConcreteReference> oldMvRefIfAny = previousPartitionBase.getReferences().stream()
							.filter(mvRef -> mvRef.getMetadata().getName().equals(refMetadata.getName()))
							.findAny();
					return oldMvRefIfAny
							.map(mvRef -> mvRef.spawnWithNewMetadata(replaceExistingBase, refMetadata, newStoreMetadata))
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
		return new StorePartitionBase(
				newStoreMetadata,
				newStoreInternals,
				previousPartitionBase.getPartitionId(),
				newContent,
				newReferences,
				previousPartitionBase.isInitialTransactionPossible());
	}

	private void updatePartitionStructures() {
		this.plan.accept(new BasePreparerVisitor(this, this.baseContext));
	}

	private void rewritePartitionContents() {
		this.plan.accept(new BaseRewriterVisitor(this, this.baseContext));
		rewriteVersionColumns();
	}

	/**
	 * This runs after BaseRewriterVisitor, so the epochs in the version columns are mapped on the
	 * record set bases produced by the content rewrite.
	 */
	private void rewriteVersionColumns() {
		this.baseContext.updateEachBase(
				PartitionOperationUtil::getRecordSetBase,
				(partitionId, nextRecordSetBase) ->	nextRecordSetBase.rewriteVersionColumn(this.epochMapper));
	}

	private DatastoreSchemaBase buildNewDatastoreSchemaBase() {
		final StoreMetadataHolder storeMetadataHolder = this.plan.getStoreMetadataHolder();
		final IDatastoreSchemaMetadata newMetadata = storeMetadataHolder.getSchemaMetadata();
		final Function<String, StoreInternals> storeInternalsSupplier = storeMetadataHolder.getStoreInternalsSupplier();

		// The array is indexed by store id and has a size of max id + 1. Ids without a store hold
		// null. When there are no stores, the range from 0 to -1 is empty and so is the array.
		final MultiVersionStore[] stores = IntStream
				.rangeClosed(0, newMetadata.getMaxStoreId().orElse(-1))
				.mapToObj(storeId -> newMetadata.exist(storeId) ? newMetadata.getStoreMetadata(storeId) : null)
				.map(storeMetadata -> storeMetadata == null
						? null
						: buildMvStore(storeMetadata, storeInternalsSupplier.apply(storeMetadata.getName())))
				.toArray(MultiVersionStore[]::new);

		final DatastoreSchemaBase newSchemaBase = createNewDatastoreSchemaBase(newMetadata, stores);
		// This registers the new schema base as the successor of the previous one, so getNextBase
		// can resolve it during the version rewrite.
		this.baseContext.replacePreviousBase(this.previousBase, newSchemaBase);
		return newSchemaBase;
	}

	private MultiVersionStore buildMvStore(
			final IStoreMetadata newStoreMetadata,
			final StoreInternals newStoreInternals) {
		if (isNewStore(newStoreMetadata)) {
			return new MultiVersionStore(newStoreMetadata, newStoreInternals);
		} else {
			return recreateExistingMvStore(newStoreMetadata, newStoreInternals);
		}
	}

	/**
	 * Tell if the given store metadata defines a new store (did not exist before).
	 *
	 * @param newStoreMetadata {@link IStoreMetadata} to check.
	 * @return <code>true</code> if the store is new, <code>false</code> otherwise.
	 */
	private boolean isNewStore(final IStoreMetadata newStoreMetadata) {
		final String storeName = newStoreMetadata.getName();
		final IDatastoreSchemaMetadata previousDatastoreMetadata = getPreviousDatastoreMetadata();

		if (!previousDatastoreMetadata.getStoreNames().contains(storeName)) {
			// A store with the same name was not defined before: new store.
			return true;
		} else {
			// The same name define a store: check the id.
			return previousDatastoreMetadata.getStoreId(storeName) != newStoreMetadata.getId();
		}
	}

	private MultiVersionStore recreateExistingMvStore(
			final IStoreMetadata newStoreMetadata,
			final StoreInternals newStoreInternals) {
		final MultiVersionStore previousMvStore = getPreviousStore(newStoreMetadata.getName());
		if (hasMvStoreChanged(previousMvStore, newStoreMetadata, newStoreInternals)) {
			final StoreBase newStoreBase =
					this.baseContext.updateBase(
							(StoreBase) previousMvStore.getBase(),
							currentStoreBase -> recreateStoreBase(currentStoreBase, newStoreMetadata, newStoreInternals));
			return new MultiVersionStore(newStoreBase);
		} else {
			// An unchanged store keeps the same instance and its base is not updated. Any
			// difference in metadata or internals, detected with equals, leads to a new base.
			return previousMvStore;
		}
	}

	private boolean hasMvStoreChanged(
			final MultiVersionStore store,
			final IStoreMetadata newStoreMetadata,
			final StoreInternals newStoreInternals) {
		return !store.getMetadata().equals(newStoreMetadata)
				|| !store.getBase().getStoreInternals().equals(newStoreInternals);
	}

	private StoreBase recreateStoreBase(
			final StoreBase currentStoreBase,
			final IStoreMetadata newStoreMetadata,
			final StoreInternals newStoreInternals) {
		final MultiVersionStorePartition[] partitions = respawnMvStorePartitions(currentStoreBase);
		final StoreBase newStoreBase = new StoreBase(
				newStoreMetadata,
				newStoreInternals,
				partitions,
				currentStoreBase.isInitialTransactionPossible()
		);
		// Triggers are copied onto the new base. The checked DatastoreTransactionException is
		// wrapped because the forEach lambda cannot throw it.
		currentStoreBase.getInsertionTimeUpdateWhereTriggers().forEach(t -> {
			try {
				newStoreBase.registerInsertionTimeUpdateWhereTrigger(t);
			} catch (final DatastoreTransactionException e) {
				throw new IxdaRoRuntimeException(e);
			}
		});
		currentStoreBase.getCommitTimeUpdateWhereTriggers().forEach(t -> {
			try {
				newStoreBase.registerCommitTimeUpdateWhereTrigger(t);
			} catch (final DatastoreTransactionException e) {
				throw new IxdaRoRuntimeException(e);
			}
		});

		return newStoreBase;
	}

	private MultiVersionStorePartition[] respawnMvStorePartitions(final StoreBase previousStoreBase) {
		final String storeName = previousStoreBase.getMetadata().getName();
		if (this.newMvPartitionsByStore.containsKey(storeName)) {
			// Reuse the partitions registered for this store.
			return this.newMvPartitionsByStore.get(storeName);
		} else {
			// The indexes of the array are partition ids. Empty slots in the previous store stay
			// null, so the ids remain aligned.
			return IntStream.range(0, previousStoreBase.partitions.length)
					.mapToObj(partitionId -> {
						final MultiVersionStorePartition previousMvPartition = previousStoreBase.getPartition(partitionId);
						if (previousMvPartition == null) {
							return null;
						} else {
							// This relies on the partition bases recreated earlier in rewrite.
							// getNextBase returns the successor registered for the previous base.
							final StorePartitionBase currentPartitionBase = this.baseContext.getNextBase(previousMvPartition.getBase());
							return MultiVersionStorePartition.create(currentPartitionBase, null);
						}
					})
					.toArray(MultiVersionStorePartition[]::new);
		}
	}

	private DatastoreSchemaBase createNewDatastoreSchemaBase(
			final IDatastoreSchemaMetadata newMetadata,
			final MultiVersionStore[] allStores) {
		return new DatastoreSchemaBase(
				this.newStructure,
				newMetadata,
				allStores,
				DatastoreSchemaFactory.createStoreGraph(allStores),
				new StructureDictionaryManager(this.newStructure),
				this.previousBase.creationContext);
	}
	// endregion

	// region New version creation
	private void createVersionsOfNewComponents(
			final List<IInternalDatastoreSchemaVersion> versions,
			final IVersionRewriteContext versionContext) {
		final VersionRecorderVisitor versionedChanges = new VersionRecorderVisitor(
				this, this.baseContext, versions, versionContext);
		this.plan.accept(versionedChanges);
	}

	private List<SchemaVersionPair> rewriteAllVersions(
			final Collection<IInternalDatastoreSchemaVersion> versions,
			final IVersionRewriteContext versionContext) {
		return versions.stream()
				// Rewrite from the most recent epoch to the oldest one.
				.sorted(Comparator.comparingLong(IVersion::getEpochId).reversed())
				.map(version ->
						new SchemaVersionPair(
								version, versionContext.getRewrittenVersion(version)))
				.sorted(Comparator.comparingLong(pair -> pair.newVersion().getEpochId()))
				.toList();
	}

	/**
	 * Return the list of new Version rewritten by this {@link DatastoreSchemaRewritter} associated to their previous version.
	 *
	 * @return List of (previous version, new version) pairs.
	 * @throws IllegalStateException If the {@link #rewrite} method has not been called yet.
	 */
	public List<SchemaVersionPair> getNewVersions() {
		// getNewVersions fails until rewrite has completed.
		if (this.versionPairs == null) {
			throw new IllegalStateException();
		} else {
			return this.versionPairs;
		}
	}

	@Override
	public List<IStorePartitionView> getPartitions(final String storeName) {
		// Partition views are not available from this context during a structural transaction.
		throw new UnsupportedOperationException();
	}

	@Override
	public IStorePartitionView getPartition(final String storeName, final int partitionId) {
		throw new UnsupportedOperationException();
	}
	// endregion

	/**
	 * Create a view over the previous store partitions, mapped to their new bases, for record flattening during a structural transaction.
	 */
	public IDatastoreView createDatastoreViewForRecordFlatteningInStructuralTransaction(
			final DatastoreBaseRewriteContext baseContext,
			final String baseStoreName,
			final int partitionId,
			final IRecordSetBase currentRecordSetBase) {
		return new DatastoreStructuralTransactionView(
				baseContext,
				baseStoreName,
				partitionId,
				currentRecordSetBase
		);
	}

	/**
	 * {@link IDatastoreView} implementation for use in the context of a structural transaction only.
	 */
	@SuppressWarnings("rawtypes")
	private static class DatastoreStructuralTransactionView implements IDatastoreView {

		private final DatastoreBaseRewriteContext baseContext;
		private final StorePartitionBase previousBaseStorePartitionBase;

		public DatastoreStructuralTransactionView(
				final DatastoreBaseRewriteContext baseContext,
				final String baseStoreName,
				final int partitionId,
				final IRecordSetBase currentRecordSetBase
		) {
			this.baseContext = baseContext;
			this.previousBaseStorePartitionBase = retrievePreviousBaseStorePartitionBase(
					this.baseContext,
					baseStoreName,
					partitionId,
					currentRecordSetBase
			);
		}

		/**
		 * Retrieve the {@link StorePartitionBase} containing the previous {@link ColumnarRecordSet} that corresponds to the given current one.
		 *
		 * @param baseContext {@link DatastoreBaseRewriteContext} used during the structural transaction.
		 * @param baseStoreName Name of the store containing the {@link ColumnarRecordSet} corresponding to the given new one.
		 * @param partitionId Identifier of the partition containing the {@link ColumnarRecordSet} corresponding to the given new one.
		 * @param currentRecordSetBase Descriminator used to know which {@link ColumnarRecordSet} to consider in which {@link StorePartitionBase}.
		 * @return Relevant {@link StorePartitionBase}.
		 */
		private static StorePartitionBase retrievePreviousBaseStorePartitionBase(
				final DatastoreBaseRewriteContext baseContext,
				final String baseStoreName,
				final int partitionId,
				final IRecordSetBase currentRecordSetBase
		) {
			// Several previous partition bases may exist for the same store and partition. The one
			// chosen is the base whose record set maps to the given current record set base.
			for (final StorePartitionBase previousStorePartitionBase : baseContext.getPreviousStorePartitionBases(baseStoreName, partitionId)) {
				final IRecordSetBase previousRecordSetBase = previousStorePartitionBase.getContent().getRecords().getBase();
				if (baseContext.getNextBase(previousRecordSetBase).equals(currentRecordSetBase)) {
					return previousStorePartitionBase;
				}
			}
			// No previous base maps to the given record set, so the view cannot be built.
			throw new IllegalStateException("No corresponding previous StorePartitionBase has been found.");
		}

		@Override
		public IStorePartitionView getPartition(final String storeName, final int partitionId) {
			final StorePartitionBase previousStorePartitionBase;
			if (this.previousBaseStorePartitionBase.getMetadata().getName().equals(storeName)) {
				// A view is tied to one partition of its base store, and any other partition id of
				// that store is rejected.
				if (this.previousBaseStorePartitionBase.getPartitionId() != partitionId) {
					throw new IllegalArgumentException("Different partitions of the same store cannot be used in the same view.");
				}
				previousStorePartitionBase = this.previousBaseStorePartitionBase;
			} else {
				final List<StorePartitionBase> previousStorePartitionBases =
						this.baseContext.getPreviousStorePartitionBases(storeName, partitionId);
				// Only one previous base is expected for other stores. With assertions disabled,
				// the first one is used, and an empty list fails with IndexOutOfBoundsException.
				assert previousStorePartitionBases.size() == 1 :
						"Cannot happen as references cannot be used to initialize the new field when there are several branches.";
				previousStorePartitionBase = previousStorePartitionBases.get(0);
			}
			return new StorePartitionStructuralTransactionView(
					previousStorePartitionBase,
					this.baseContext.getNextBase(previousStorePartitionBase),
					this.baseContext
			);
		}

		@Override
		public List<? extends IStorePartitionView> getPartitions(String storeName) {
			throw new UnsupportedOperationException();
		}
	}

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

		@SuppressWarnings("rawtypes")
		@Override
		public IRecordSetView getRecords() {
			// Reads go to the successor of the previous record set base, wrapped in a
			// structural-transaction view.
			final ColumnarRecordSet previousRecordSetBase = (ColumnarRecordSet) this.previousStorePartitionBase.getContent().getRecords().getBase();
			final ColumnarRecordSet currentRecordSetBase = this.baseContext.getNextBase(previousRecordSetBase);
			return new ColumnarRecordSet.ColumnarRecordSetStructuralTransactionView(currentRecordSetBase);
		}

		@SuppressWarnings({ "rawtypes" })
		@Override
		public IConcreteReference getConcreteReference(final int index) {
			// The index refers to the new store metadata, while the lookup in the previous
			// partition is done by reference name.
			final String referenceName = getStoreMetadata().getReferencesMetadata().get(index).getName();
			final AConcreteReferenceBase previousReferenceBase = (AConcreteReferenceBase) this.previousStorePartitionBase.getReference(referenceName).getBase();
			final AConcreteReferenceBase currentReferenceBase = this.baseContext.getNextBase(previousReferenceBase);
			return new AConcreteReferenceBase.ConcreteReferenceStructuralTransactionView(currentReferenceBase);
		}

		@Override
		public IUniqueRecordIndex[] getUniqueIndexes() {
			// Only the unique indexes that existed before the transaction are exposed, counted on
			// the previous partition base.
			final int numPreviousUniqueIndexes = this.previousStorePartitionBase.getContent().getUniqueIndexes().length;
			return IntStream.range(0, numPreviousUniqueIndexes).boxed()
					.map(this::getUniqueIndexWithMasterBranchMapping)
					.toArray(IUniqueRecordIndex[]::new);
		}

		private IUniqueRecordIndex getUniqueIndexWithMasterBranchMapping(final int position) {
			final AUniqueRecordIndexBase<?> previousUniqueIndexBase = (AUniqueRecordIndexBase<?>) this.previousStorePartitionBase.getContent().getUniqueIndexes()[position].getBase();
			final AUniqueRecordIndexBase<?> currentUniqueIndexBase = this.baseContext.getNextBase(previousUniqueIndexBase);
			final IIntegerArray indexDataForMasterBranch = getMasterBranchMapping(position);
			return new AUniqueRecordIndexBase.UniqueRecordIndexStructuralTransactionView<>(currentUniqueIndexBase, indexDataForMasterBranch);
		}

		private IIntegerArray getMasterBranchMapping(final int position) {
			// The mapping comes from the first store version on the master branch. Without such a
			// version, orElseThrow throws NoSuchElementException.
			return this.baseContext.getPreviousStoreVersions(getStoreMetadata().getName()).stream()
					.filter(storeVersion -> storeVersion.getEpoch().getBranch().equals(IEpoch.MASTER_BRANCH_NAME))
					.map(storeVersion -> storeVersion.getPartition(getPartitionId()))
					.map(storePartitionVersion -> storePartitionVersion.getUniqueIndexes()[position])
					.map(IInternalUniqueRecordIndexVersion::getMapping)
					.findFirst().orElseThrow();
		}

		@Override
		public ISecondaryRecordIndex[] getSecondaryIndexes() {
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
		public void submitTask(final ForkJoinTask<?> task) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Link describing the relationship between a {@link DatastoreSchemaVersion} and it's new version.
	 *
	 * @param oldVersion Former version to map / rewrite.
	 * @param newVersion New version mapping / rewriting {@code oldVersion}.
	 */
	public record SchemaVersionPair(
			IInternalDatastoreSchemaVersion oldVersion,
			IInternalDatastoreSchemaVersion newVersion) { }
}
