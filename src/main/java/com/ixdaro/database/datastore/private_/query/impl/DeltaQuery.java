package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.impl.DatastoreStructureUtil;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.plan.impl.StorePartitionUpdateForDeltaQueries;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.selection.ISelectionMetadata;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Computes per-partition changes between two epochs for the queried stores and for the stores they
 * reference. It then flags base rows whose referenced records changed.
 */
public class DeltaQuery {

	/**
	 * The logger used by the {@link DeltaQuery}.
	 */
	private static final Logger LOGGER = Logger.getLogger(DeltaQuery.class.getName());

	/**
	 * The {@link IMultiVersionDatastoreSchema} of the query.
	 */
	protected final IMultiVersionDatastoreSchema datastoreSchema;

	/**
	 * The identifiers of the stores on which the query will be executed.
	 */
	protected final Set<Integer> storeIds;

	/**
	 * Store reference information related to the query.
	 */
	protected final Map<Integer, Map<Integer, Set<Integer>>> storeReferences;

	/**
	 * The identifiers of the stores which are referenced by the queried stores.
	 */
	protected final Set<Integer> referenceStoreIds;

	/**
	 * Constructor.
	 * 
	 * @param datastoreSchema the {@link IMultiVersionDatastoreSchema} of the query.
	 * @param storeIds the identifiers of the stores on which to execute the query.
	 * @param selectionsMetadata the collection of selections in query.
	 */
	public DeltaQuery(final IMultiVersionDatastoreSchema datastoreSchema,
					  final Set<Integer> storeIds,
					  final Collection<ISelectionMetadata> selectionsMetadata) {
		this.datastoreSchema = datastoreSchema;
		this.storeIds = storeIds;
		// Must be created before getStoreReferences runs, because that method fills it.
		this.referenceStoreIds = new HashSet<>();
		this.storeReferences = getStoreReferences(datastoreSchema, selectionsMetadata);
	}

	/**
	 * Constructor.
	 * 
	 * @param datastoreSchema the {@link IMultiVersionDatastoreSchema} of the query.
	 * @param storeIds the identifiers of the stores on which to execute the query.
	 * @param referenceNames the names of the references which are involved within the query.
	 */
	public DeltaQuery(final IMultiVersionDatastoreSchema datastoreSchema,
					  final Set<Integer> storeIds,
					  final Set<String> referenceNames) {
		this.datastoreSchema = datastoreSchema;
		this.storeIds = storeIds;
		this.referenceStoreIds = new HashSet<>();
		this.storeReferences = getStoreReferences(datastoreSchema, referenceNames);
	}

	/**
	 * @return the {@link #referenceStoreIds}.
	 */
	public Set<Integer> getReferenceStoreIds() {
		// Returns the live set, not a copy.
		return referenceStoreIds;
	}

	/**
	 * @return the {@link #storeReferences}.
	 */
	public Map<Integer, Map<Integer, Set<Integer>>> getStoreReferences() {
		return storeReferences;
	}

	/**
	 * Builds base store id -> target store id -> indexes into the base store's reference metadata
	 * list. Example: a field "r1/r2/f" on store A, where r1 is A's reference at index 0 to B and
	 * r2 is B's reference at index 3 to C, gives A -> {B: {0}}, B -> {C: {3}} and adds B and C to
	 * referenceStoreIds.
	 */
	protected Map<Integer, Map<Integer, Set<Integer>>> getStoreReferences(
			final IMultiVersionDatastoreSchema datastoreSchema,
			final Collection<ISelectionMetadata> selectionsMetadata) {
		// The size is only a capacity hint.
		final Map<Integer, Map<Integer, Set<Integer>>> storeReferences = new HashMap<>(selectionsMetadata.size());

		for (final ISelectionMetadata selectionMetadata : selectionsMetadata) {
			int baseStoreId = selectionMetadata.getBaseStoreId();
			// Every base store gets an entry even without reference fields, because
			// integrateAllReferenceStoreChangesIntoBase reads its entry without a null check.
			storeReferences.computeIfAbsent(baseStoreId, (id) -> new HashMap<>());

			for (final AliasedField field : selectionMetadata.getSelection().getFields()) {
				// Reset for each field, because the inner loop moves baseStoreId along the path.
				baseStoreId = selectionMetadata.getBaseStoreId();
				IMultiVersionStore baseStore = datastoreSchema.getStore(baseStoreId);

				// Scan the fields selected in the query except the last part of the field path
				// for which only the content of the field is selected.
				final String[] path = DatastoreStructureUtil.toPathArray(field.getFieldPath());
				// The last path element is the field itself; the others are reference names. A
				// one-element path adds nothing.
				for (int i = 0; i < path.length - 1; i++) {
					final List<IReferenceMetadata> references = baseStore.getMetadata().getReferencesMetadata();
					final int nbReferences = references.size();

					int index = 0;
					// The index found is the reference's position in the metadata list, which is
					// later passed to getConcreteReference.
					while (index < nbReferences && !references.get(index).getName().equals(path[i])) {
						index++;
					}

					// With assertions disabled, an unknown name leaves index equal to
					// nbReferences, and the next get throws IndexOutOfBoundsException.
					assert index < nbReferences : "Could not find field " + path[i] + " in " + references;

					final IReferenceMetadata reference = references.get(index);
					final IMultiVersionStore targetStore = datastoreSchema.getStore(reference.getTargetStoreName());
					final int targetStoreId = targetStore.getMetadata().getId();
					// Collected so that execute also computes deltas for target stores.
					referenceStoreIds.add(targetStoreId);

					// add the details of the reference to the map
					storeReferences.computeIfAbsent(baseStoreId, (id) -> new HashMap<>());
					final Map<Integer, Set<Integer>> baseStoreReferences =
							storeReferences.get(baseStoreId);
					baseStoreReferences.computeIfAbsent(targetStoreId, (id) -> new HashSet<>());
					baseStoreReferences.get(targetStoreId).add(index);

					// The next path element is looked up on the target store.
					baseStore = targetStore;
					baseStoreId = targetStoreId;
				}
			}
		}

		return storeReferences;
	}

	/**
	 * Every store in the graph gets an entry, possibly empty. A name matches in any store that
	 * declares a reference with that name.
	 */
	protected Map<Integer, Map<Integer, Set<Integer>>> getStoreReferences(
			final IMultiVersionDatastoreSchema datastoreSchema,
			final Set<String> referenceNames) {
		final Map<Integer, Map<Integer, Set<Integer>>> storeReferences = new HashMap<>(referenceNames.size());

		for (final IMultiVersionStore store : datastoreSchema.getStoreGraph().values()) {
			final Map<Integer, Set<Integer>> baseStoreReferenceIndexes = new HashMap<>();

			// browse all the references in the store
			final List<IReferenceMetadata> baseStoreReferences = store.getMetadata().getReferencesMetadata();
			final int nbBaseStoreReferences = baseStoreReferences.size();
			for (int index = 0; index < nbBaseStoreReferences; index++) {
				final IReferenceMetadata reference = baseStoreReferences.get(index);
				// if the reference is involved in the queried references then save it
				if (referenceNames.contains(reference.getName())) {
					final int targetStoreId = reference.getTargetStoreMetadata().getId();
					baseStoreReferenceIndexes.computeIfAbsent(targetStoreId, (id) -> new HashSet<>());
					baseStoreReferenceIndexes.get(targetStoreId).add(index);
					referenceStoreIds.add(targetStoreId);
				}
			}

			storeReferences.put(store.getMetadata().getId(), baseStoreReferenceIndexes);
		}

		return storeReferences;
	}

	/**
	 * Executes the query of a single partition using the provided partition version.
	 *
	 * @param previousPartition  the old version of the store partition being queried.
	 * @param currentPartition the current version of the store partition being queried.
	 * @return the {@link IStorePartitionUpdate} describing the result of the query on the provided partition.
	 */
	public IStorePartitionUpdate executePerPartition(
			final IStorePartitionVersion previousPartition,
			final IStorePartitionVersion currentPartition
	) {
		return between(previousPartition, currentPartition);
	}

	/**
	 * Executes the query using the provided partition versions.
	 *
	 * @param previousPartition the old version of the partition, or null if the partition did not exist.
	 * @param currentPartition the current version of the partition. If this value is null then all the records of {@code previousPartition} are reported as deleted.
	 * @return the {@link IStorePartitionUpdate} describing the result of the query on the provided partitions.
	 */
	public static IStorePartitionUpdate between(
			final IStorePartitionVersion previousPartition,
			final IStorePartitionVersion currentPartition
	) {
		// At least one of the two partitions must be non-null; with both null this throws
		// NullPointerException.
		final IStorePartitionVersion referencePartition = currentPartition == null ? previousPartition : currentPartition;
		final int partitionId = referencePartition.getPartitionId();
		// A missing previous partition is treated as epoch 0.
		final long fromEpoch = previousPartition == null ? 0 : previousPartition.getEpochId();
		LOGGER.log(Level.FINE,
				"Running a DeltaQuery on partition " + partitionId
						+ " of store " + referencePartition.getStoreMetadata().getName());

		final IStorePartitionUpdate partitionUpdate =
				new StorePartitionUpdateForDeltaQueries(
						referencePartition.getStoreMetadata().getName(),
						partitionId);

		// Every row of the previous partition is reported as deleted.
		if (currentPartition == null) { // all the previous records are deleted
			final IRecordSetVersion records = previousPartition.getRecords();
			records.scan(
					(row, recordReader) -> {
						partitionUpdate.recordDeleted(row);
						return true;
					}
			);
		} else { // gets the delta
			final IRecordSetVersion records = currentPartition.getRecords();
			// previousPartition may be null here, when the partition is new.
			records.findRowsFromVersion(fromEpoch, previousPartition, partitionUpdate);
		}

		return partitionUpdate;
	}

	/**
	 * Executes the query of a stores between two epochs.
	 *
	 * @param fromEpoch the initial epoch from which changes occurred.
	 * @param toEpoch the last epoch taken into consideration in the query.
	 * @param storeId the identifier of the store on which to run the query.
	 * @return an array of {@link IStorePartitionUpdate} describing the result of the query on each partition of the queried store at the desired epochs.
	 */
	public IStorePartitionUpdate[] executeDeltaQueryPerStore(
			final long fromEpoch,
			final long toEpoch,
			final int storeId
	) {
		// An epoch of 0 means there is no starting version, so fromStore stays null. Every later
		// use of it is guarded by the same test.
		final IStoreVersion fromStore = fromEpoch == 0 ?
				null :
				((IInternalDatastoreSchemaVersion) datastoreSchema.getVersionHistory()
						.getVersion(null, fromEpoch))
						.getStore(storeId);

		final IStoreVersion toStore = ((IInternalDatastoreSchemaVersion) datastoreSchema.getVersionHistory()
				.getVersion(null, toEpoch))
				.getStore(storeId);

		// Using -1 for an absent start lets the array cover whichever version has more partitions.
		// Example: a maximum of 2 before and 4 after gives 5 slots.
		final int upperMaxPartitionId = Math.max(fromEpoch == 0 ? -1 : fromStore.getMaxPartitionId(), toStore.getMaxPartitionId());

		final IStorePartitionUpdate[] changesPerPartition = new StorePartitionUpdateForDeltaQueries[upperMaxPartitionId + 1];

		for (int partitionId = 0; partitionId <= upperMaxPartitionId; partitionId++) {
			final IStorePartitionVersion toPartition = toStore.getPartition(partitionId);
			final IStorePartitionVersion fromPartition = fromEpoch == 0 ?
					null : fromStore
					.getPartition(partitionId); // the previous partition must be loaded in the case of modification (to have the old values) or deletion (to have all the values to delete) of records
			// A partition missing from both versions leaves a null slot, which later loops skip.
			if (toPartition == null && fromPartition == null) {
				changesPerPartition[partitionId] = null;
			} else {
				final IStorePartitionUpdate partitionChanges =
						executePerPartition(fromPartition, toPartition);
				changesPerPartition[partitionId] = partitionChanges;
			}
		}

		return changesPerPartition;
	}

	/**
	 * Executes the query between the provided epoch and the most recent available epoch.
	 *
	 * @param fromEpoch the lower epoch of the query.
	 * @return a {@link Map} with the identifiers of the stores as keys and with as an array of {@link IStorePartitionUpdate} as result of the query on each partition of the queried store.
	 */
	public Map<Integer, IStorePartitionUpdate[]> execute(final long fromEpoch) {
		return execute(fromEpoch, datastoreSchema.getMostRecentVersion().getEpochId());
	}

	/**
	 * Executes the query between the provided epochs. If {@code fromEpoch} is greater than {@code toEpoch}, the epochs are
	 * swapped and the resulting updates are reversed.
	 *
	 * @param fromEpoch the lower epoch of the query.
	 * @param toEpoch the upper epoch of the query.
	 * @return a {@link Map} with the identifiers of the stores as keys and with as an array of {@link IStorePartitionUpdate} as result of the query on each partition of the queried store.
	 */
	public Map<Integer, IStorePartitionUpdate[]> execute(long fromEpoch,
														 long toEpoch) {
		// map storing the delta between version
		final Map<Integer, IStorePartitionUpdate[]> storeChanges = new HashMap<>();

		// check the order of from and to
		boolean needSwap = false;
		long tmpEpoch;
		// The deltas are always computed from the lower epoch to the higher one and are reversed
		// afterwards by swap.
		if (fromEpoch > toEpoch) {
			tmpEpoch = fromEpoch;
			fromEpoch = toEpoch;
			toEpoch = tmpEpoch;
			needSwap = true;
		}

		// run the delta query on each base store involved in the queried selection
		final List<Integer> allStoreIds = new ArrayList<>(storeIds);
		allStoreIds.addAll(referenceStoreIds);
		for (final int storeId : allStoreIds) {
			final IStorePartitionUpdate[] storeDelta =
					executeDeltaQueryPerStore(fromEpoch, toEpoch, storeId);

			storeChanges.put(storeId, storeDelta);
		}

		final IDatastoreSchemaVersion datastoreNew =
		 		(IDatastoreSchemaVersion) datastoreSchema.getVersionHistory().getVersion(null, toEpoch);
		final IDatastoreSchemaVersion datastoreOld = fromEpoch == 0 ?
				null : (IDatastoreSchemaVersion) datastoreSchema.getVersionHistory().getVersion(null, fromEpoch);

		// once all the delta queries have been computed, complete the delta with the impacts of the reference store on the base store
		integrateReferenceStoreChanges(storeChanges, datastoreOld, datastoreNew);

		if (needSwap) {
			swap(storeChanges);
		}

		return storeChanges;
	}

	/**
	 * Integrates the changes of the reference stores into the base store.
	 *
	 * @param storeChanges the changes of each store, by store identifier.
	 * @param datastoreOld the old version of the datastore, or null.
	 * @param datastoreNew the new version of the datastore.
	 */
	public void integrateReferenceStoreChanges(
			final Map<Integer, IStorePartitionUpdate[]> storeChanges,
			final IDatastoreSchemaVersion datastoreOld,
			final IDatastoreSchemaVersion datastoreNew
	) {
		// flag indicated whether the reference store changes have already been integrated in the base store changes
		final Set<Integer> updated = new HashSet<>(storeChanges.keySet().size());

		for (final int storeId : storeIds) {
			if (!updated.contains(storeId)) {
				integrateAllReferenceStoreChangesIntoBase(updated, storeChanges, datastoreOld, datastoreNew, storeId);
			}
		}
	}

	/**
	 * Integrates the changes of the reference stores into the base store.
	 *
	 * @param updated the identifiers of the stores whose reference changes are already integrated.
	 * @param storeChanges the changes of each store, by store identifier.
	 * @param datastoreOld the old version of the datastore, or null.
	 * @param datastoreNew the new version of the datastore.
	 * @param baseStoreId the identifier of the base store.
	 */
	protected void integrateAllReferenceStoreChangesIntoBase(
			final Set<Integer> updated,
			final Map<Integer, IStorePartitionUpdate[]> storeChanges,
			final IDatastoreSchemaVersion datastoreOld,
			final IDatastoreSchemaVersion datastoreNew,
			final int baseStoreId
	) {
		final Map<Integer, Map<Integer, Set<Integer>>> storeReferences = getStoreReferences();
		final IStoreVersion baseStore = datastoreNew.getStore(baseStoreId);
		// Every id in storeIds must be a key of storeReferences, or this throws
		// NullPointerException.
		for (final int refStoreId : storeReferences.get(baseStoreId).keySet()) {
			// Recursing first completes the target's own references, so changes two or more hops
			// away reach the base. A store is marked only after its recursion ends, so references
			// must not form a cycle, or the recursion never ends.
			if (storeReferences.containsKey(refStoreId) && !updated.contains(refStoreId)) {
				// then complete the changes of the reference store before integrating it into the base store
				// with a recursive call to avoid tracking the depth of the references to be completed
				integrateAllReferenceStoreChangesIntoBase(updated, storeChanges, datastoreOld, datastoreNew, refStoreId);
			}
			// integrate changes related to the current reference store into the base store
			integrateSingleReferenceResultIntoBase(
				baseStore,
				datastoreOld != null ? datastoreOld.getStore(refStoreId) : null,
				datastoreNew.getStore(refStoreId),
				storeChanges.get(baseStoreId),
				storeChanges.get(refStoreId)
			);
		}
		// Marked only after all its references have been integrated.
		updated.add(baseStoreId);
	}

	/**
	 * Integrates the changes of a single reference store into the base store.
	 *
	 * @param baseStore the base {@link IStoreVersion} on which to apply the changes.
	 * @param previousReferencedStore the reference {@link IStoreVersion} which the query reads before the changes.
	 * @param newReferencedStore the reference {@link IStoreVersion} which the query reads after the changes.
	 * @param baseStoreChanges the collection of changes applied to the partitions of the base store.
	 * @param referencedStoreChanges the collection of changes applied to the partitions of the reference store.
	 */
	protected void integrateSingleReferenceResultIntoBase(
			final IStoreVersion baseStore,
			final IStoreVersion previousReferencedStore,
			final IStoreVersion newReferencedStore,
			final IStorePartitionUpdate[] baseStoreChanges,
			final IStorePartitionUpdate[] referencedStoreChanges
	) {
		final int nbPartitions = baseStoreChanges.length;
		final int bStoreId = baseStore.getMetadata().getId();
		final int rStoreId = newReferencedStore.getMetadata().getId();

		for (int basePartitionId = 0; basePartitionId < nbPartitions; basePartitionId++) { // basePartitionId is the partition id

			final IStorePartitionUpdate bPartitionChanges = baseStoreChanges[basePartitionId];
			// A null slot means the partition exists in neither version.
			if (bPartitionChanges != null) {
				final IStorePartitionVersion bPartition = baseStore.getPartition(basePartitionId);
				// A partition removed by the new version already has all its rows reported as deleted.
				if (bPartition == null) {
					continue;
				}

				// browse all the references to apply them to the base store partition
				for (final int selectionIndex : storeReferences.get(bStoreId).get(rStoreId)) {
					final IConcreteReference reference = bPartition.getConcreteReference(selectionIndex);
					// Each base partition's reference points into a single target partition.
					final int rPartitionId = reference.getTargetPartitionId();

					// check if partitions are pruned or not
					final IStorePartitionVersion rPartitionOld =
							previousReferencedStore != null ? previousReferencedStore.getPartition(rPartitionId) : null;
					final IStorePartitionVersion rPartitionNew = newReferencedStore.getPartition(rPartitionId);

					// Skipped when the target partition exists in neither version.
					if (rPartitionOld == null && rPartitionNew == null) {
						continue;
					}

					final IRecordSetVersion recordsOld = rPartitionOld != null ? rPartitionOld.getRecords() : null;
					final IRecordSetVersion recordsNew = rPartitionNew != null ? rPartitionNew.getRecords() : null;

					final List<int[]> targetPoints = storePartitionUpdateToTargetPoints(
							referencedStoreChanges[rPartitionId],
							recordsOld,
							recordsNew,
							ArrayUtil.copyAndSort(reference.getMetadata().getTargetFieldPositions()));

					IBitmap baseStoreRows = reference.getReferencingRows(bPartition, targetPoints);
					// A null bitmap means no base row refers to the changed points.
					if (baseStoreRows != null) {
						baseStoreRows.forEachBit((row) -> {
									// Base rows are flagged in addition to any changes of their
									// own.
									bPartitionChanges.referencedRecordUpdated(row);
									return true;
								}
						);
					}
				}
			}
		}
	}

	/**
	 * Extracts the target points of an {@link IStorePartitionUpdate}.
	 *
	 * @param partitionUpdate the {@link IStorePartitionUpdate} from which to extract the points.
	 * @param recordsOld the {@link IRecordSetVersion} which the delta query extracted before the update.
	 * @param recordsNew the {@link IRecordSetVersion} which the delta query extracted after the update.
	 * @param targetFields the ordered field IDs of the reference which are used to retrieve the targeted point.
	 * @return the list of points extracted from the update.
	 */
	protected List<int[]> storePartitionUpdateToTargetPoints(
			final IStorePartitionUpdate partitionUpdate,
			final IRecordSetVersion recordsOld,
			final IRecordSetVersion recordsNew,
			final int[] targetFields
	) {
		// With no update, old records must be non-null, or this throws NullPointerException.
		final int capacity = partitionUpdate == null ?
				recordsOld.size() : partitionUpdate.getNbRecordsAdded()
						+ partitionUpdate.getNbRecordsDeleted();
		final List<int[]> targetPoints = new ArrayList<>(capacity);

		// No records from the reference store in this partition => only deletions
		if (partitionUpdate == null && recordsNew == null && recordsOld != null) {
			recordsOld.scan((row, scannedRecord) -> {
				targetPoints.add(recordsOld.readDictionarizedFields(row, targetFields));
				return true;
			});
			return targetPoints;
		}

		// Added rows are read from the new records and deleted rows from the old ones, so each
		// must be non-null whenever its kind of event occurs.
		partitionUpdate.execute(new IStorePartitionUpdate.IProcedure() {
			@Override
			public void recordAdded(int row) {
				targetPoints.add(recordsNew.readDictionarizedFields(row, targetFields));
			}
	
			@Override
			public void recordDeleted(int row) {
				targetPoints.add(recordsOld.readDictionarizedFields(row, targetFields));
			}
	
			@Override
			public void recordUpdated(int deletedRow, int addedRow) {
				// only the added record is taken into account
				targetPoints.add(recordsNew.readDictionarizedFields(addedRow, targetFields));
			}
	
			@Override
			public void complete() {
			}
		});

		return targetPoints;
	}

	/**
	 * Swap the old and new values in the {@link IStorePartitionUpdate}
	 * @param originalUpdates the updates to swap, by store identifier.
	 */
	protected void swap(final Map<Integer, IStorePartitionUpdate[]> originalUpdates) {
		// The updates are swapped in place; null slots are skipped.
		for (IStorePartitionUpdate[] partitionUpdates : originalUpdates.values()) {
			for (IStorePartitionUpdate partitionUpdate : partitionUpdates) {
				if (partitionUpdate != null) {
					((StorePartitionUpdateForDeltaQueries) partitionUpdate).swap();
				}
			}
		}
	}

}
