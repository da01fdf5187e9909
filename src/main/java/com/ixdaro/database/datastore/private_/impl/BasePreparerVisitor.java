/*
 * Prepares the base store partitions for structural update actions, changing each partition in
 * place through the inherited per-partition helpers. For index updates, each partition keeps its
 * records but gets new unique and secondary index arrays from its store internals. For an added
 * reference, each partition of the owner store gets a concrete reference built at the latest
 * epoch. For concurrent dictionaries, each partition's unique-index dictionary is gathered into a
 * list indexed by partition id, the whole list is converted in one call, and each partition's
 * index is then respawned with its converted dictionary. Every other action type is accepted
 * without doing anything.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.index.IRecordIndexBase;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceFactory;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.database.datastore.private_.reference.impl.AConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.structure.action.IAddReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IAddStoresAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeFieldAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeIndexAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebindTargetDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebuildIndexDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateFieldsAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateIndexesAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdatePartitioningAction;
import com.ixdaro.database.datastore.private_.structure.impl.AUpdateActionVisitor;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Visitor for each {@link IDatastoreStructuralUpdateAction} which needs to do some action on the base stores.
 *
 */
public class BasePreparerVisitor extends AUpdateActionVisitor {

	private static final Logger LOGGER = Logger.getLogger(BasePreparerVisitor.class.getName());

	/**
	 * Constructor.
	 *
	 * @param datastoreTransaction the transaction
	 * @param baseContext the base context
	 */
	public BasePreparerVisitor(
			DatastoreStructuralTransaction datastoreTransaction,
			DatastoreBaseRewriteContext baseContext) {
		// The parent keeps both arguments; baseContext is later read as an inherited field to find
		// the next store base of a store.
		super(datastoreTransaction, baseContext);
	}

	@Override
	public void visit(IUpdateIndexesAction action) {
		String storeName = action.getStoreName();
		LOGGER.info(() -> String.format("Executing IUpdateIndexesAction on store %s", storeName));
		// The callback runs for each partition of the store and replaces that partition base's
		// content in place, so the partition base object itself stays the same.
		updateEachPartitionInPlace(storeName, (partitionId, currentPartitionBase) -> {
			// The index factories and the key index position come from the partition's current
			// store internals, not from the previous content.
			StoreInternals newInternals = currentPartitionBase.getStoreInternals();

			// Create the new indexes (to be used by the next version)
			IMultiVersionUniqueRecordIndex[] newUniqueIndexes = newInternals
					.getUniqueIndexesFactory()
					.create(partitionId);

			IMultiVersionSecondaryRecordIndex[] newSecondaryIndexes = newInternals
					.getSecondaryIndexesFactory()
					.create(partitionId);

			// Only the record set is carried over from the previous content; its index arrays are
			// replaced by the new ones, not merged with them.
			StorePartitionContent previousContent = currentPartitionBase.getContent();
			StorePartitionContent newContent = new StorePartitionContent(
					previousContent.getRecords(),
					newUniqueIndexes,
					newSecondaryIndexes,
					newInternals.getKeyIndexPosition());
			currentPartitionBase.setContent(newContent);
		});
	}

	@Override
	public void visit(IAddReferenceAction action) {
		String refName = action.getReferenceName();
		String ownerStoreName = action.getStoreName();
		LOGGER.info(() -> String.format("Adding reference %s on store %s", refName, ownerStoreName));
		// The metadata is read once outside the loop and is then only used by the assertion that
		// checks each partition's reference factory against it.
		IReferenceMetadata metadata = action.getReferenceMetadata().get();

		updateEachPartitionInPlace(ownerStoreName, (partitionId, currentPartitionBase) -> {
			// The reference position is looked up by name in each partition's metadata and selects
			// which reference factory of the store internals builds the concrete reference.
			int refPosition = currentPartitionBase
					.getMetadata().getReferencePosition(refName);
			IConcreteReferenceFactory factory = currentPartitionBase
					.getStoreInternals()
					.getReferenceFactory(refPosition);
			// And create the concrete reference accordingly.
			assert factory.getMetadata().equals(metadata) : factory.getMetadata() + " != " + metadata;
			// The concrete reference is created at the epoch mapper's latest epoch, so it starts
			// at the newest epoch rather than at the partition's older versions.
			IMultiVersionConcreteReference mvRef = MultiVersionStorePartition.createConcreteReference(
					factory,
					currentPartitionBase.getMetadata(),
					partitionId,
					getEpochMapper().getLatestEpoch());
			currentPartitionBase.setReference(mvRef);
		});
	}

	@Override
	public void visit(ISetIndexDictionariesConcurrentAction action) {
		String storeName = action.getStoreName();
		IReferenceMetadata referenceMetadata = action.getReferenceMetadata().get();
		LOGGER.info(() -> String.format(
				"Set unique index dictionaries concurrent for reference %s on target store %s",
				referenceMetadata.getName(),
				storeName));

		// The position of the unique index is derived once from the reference metadata, and the
		// same position is then used in every partition of the target store.
		int indexPosition = AConcreteReferenceBase.findIndexPositionInTargetStore(referenceMetadata);
		//Find the maximum partition id for the target store in order to ensure there are no insertion errors.
		StoreBase newStoreBase = baseContext.getNextStoreBase(storeName);
		// The size comes from the next store base, so the list below has a slot for every
		// partition id up to the maximum, for example 4 slots when the maximum id is 3.
		int maxPartitionId = newStoreBase.getMaxPartitionId();

		//Get the partitionId -> dictionary map.
		List<IWritableDictionary<?>> currentDictionaries = Collections.synchronizedList(
				ListUtil.createList(
						maxPartitionId + 1)); // intentionally keep as many elements as necessary
		// The list is wrapped as synchronized, so the set calls made by the per-partition callback
		// are serialized; each partition writes only at its own id.
		updateEachPartitionInPlace(storeName, (partitionId, currentPartitionBase) -> {
			IMultiVersionUniqueRecordIndex mvIndex = currentPartitionBase
					.getContent()
					.getUniqueIndexes()[indexPosition];
			IWritableDictionary<?> dictionary = mvIndex.getDictionary();
			currentDictionaries.set(partitionId, dictionary);
		});
		// Conversion happens once, after every partition has stored its dictionary, and the
		// returned list is read by the same partition ids.
		IPartitionDictionaryFactory dictionaryFactory = action.getDictionaryFactory().get();
		List<IWritableDictionary<?>> newDictionaries = dictionaryFactory.convertToConcurrentDictionaries(currentDictionaries);

		// Set the store field dictionaries to concurrent.
		Function<IInternalStorePartitionVersion, IRecordIndexBase> indexBaseExtractor =
				PartitionOperationUtil.getIndexExtractor(IInternalDatastoreStructure.IndexType.UNIQUE, indexPosition);
		// The update is applied to the unique index at indexPosition in each partition; each index
		// is respawned with the converted dictionary found at its own partition id, and null is
		// passed as the second argument.
		updateEachBase(
				storeName,
				indexBaseExtractor,
				(partitionId, currentIndexBase) ->
						currentIndexBase.spawnWithNewDictionary(newDictionaries.get(partitionId), null));
	}

	// ***************************************************************************************************************
	// The other visitors
	// ***************************************************************************************************************

	@Override
	public void visit(IAddStoresAction action) {
		// Nothing to do
	}

	/**
	 * These action types need no preparation of the base stores here, so their visits return
	 * without touching any partition.
	 */
	@Override
	public void visit(IUpdateFieldsAction action) {
		// Nothing to do
	}

	@Override
	public void visit(IInitializeIndexAction action) {
		// Nothing to do
	}

	@Override
	public void visit(IInitializeReferenceAction action) {
		// Nothing to do
	}

	@Override
	public void visit(IRebuildIndexDictionaryAction action) {
		// Nothing to do
	}

	@Override
	public void visit(IRebindTargetDictionaryAction action) {
		// Nothing to do
	}

	@Override
	public void visit(IUpdatePartitioningAction action) {
		// Nothing to do
	}

	@Override
	public void visit(IInitializeFieldAction action) {
		// Nothing to do
	}
}
