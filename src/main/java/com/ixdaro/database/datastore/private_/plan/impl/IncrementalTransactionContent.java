/*
 * Builds, for one store transaction, a map from partition id to the content a selection must
 * publish for that partition. createPartitionContents walks each id from 0 up to the transaction's
 * highest partition id and pairs the partition's update with any drop recorded under the same id.
 * A partition with a drop or a non-empty update gets an incremental content, one with neither maps
 * to null, and an id that was only dropped gets a drop-only content. Drops are removed from a copy
 * of the dropped map as they are matched, so the final assertion can check that none was left
 * unvisited.
 */
package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContent;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ITransactionContent}.
 */
public class IncrementalTransactionContent extends ATransactionContent {

	/**
	 * Constructor.
	 */
	public IncrementalTransactionContent(
			final IMultiVersionStore baseStore,
			final IRecordFormat format,
			final int selectionId,
			final ISelection selection,
			final IDatastoreSchemaVersion previousVersion) {
		super(baseStore, format, selectionId, selection, previousVersion);
	}

	@Override
	protected Map<Integer, IPartitionTransactionContent> createPartitionContents(
			final IMultiVersionStore baseStore,
			final IDatastoreSchemaVersion previousVersion) {
		final IStoreTransaction storeTransaction = baseStore.getTransaction();
		if (storeTransaction != null) {
			// Removing matched entries from this copy leaves the transaction's own
			// dropped-partition map unchanged.
			final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPairs =
					new TIntObjectHashMap<IPair<List<int[]>, IMultiVersionStorePartition>>(
							storeTransaction.getDroppedPartitions());
			final int maxPartitionIdInTransaction = storeTransaction.getMaxPartitionIdInTransaction();
			// A negative maximum means the transaction touched no partition, so the code falls
			// through to the empty map; a maximum of 3 sizes the map for the four ids 0 to 3.
			if (maxPartitionIdInTransaction >= 0) {
				final Map<Integer, IPartitionTransactionContent> partitionContents =
						new HashMap<Integer, IPartitionTransactionContent>(maxPartitionIdInTransaction + 1);

				for (int partitionId = 0; partitionId <= maxPartitionIdInTransaction; partitionId += 1) {
					final IMultiVersionStorePartition partition = storeTransaction.getMultiVersionPartition(partitionId);
					// Removing here, rather than reading, is what lets the assertion after the
					// loop find drops whose ids were never visited.
					final IPair<List<int[]>, IMultiVersionStorePartition> pair = droppedPairs.remove(partitionId);
					// For a dropped partition, keep only its most recent version
					final IPair<List<int[]>, IStorePartitionVersion> versionedPair =
							pair == null ?
									null :
									new Pair<>(pair.getLeft(), pair.getRight().getMostRecentVersion());

					if (partition != null) {
						final IStorePartitionTransaction partitionTransaction = partition.getTransaction();
						final IStorePartitionUpdate partitionUpdate = partitionTransaction != null ?
								partitionTransaction.getImpact() :
								null;
						final int updateSize = partitionUpdate != null ? partitionUpdate.size() : 0;
						// A live partition with an empty update and no drop still gets a key,
						// mapped to null, whereas an id with neither a partition nor a drop gets
						// no key at all.
						final boolean createContent = pair != null || updateSize > 0;
						final IncrementalPartitionTransactionContent partitionContent = createContent ?
								new IncrementalPartitionTransactionContent(
										previousVersion,
										baseStore.getTransactionContext(),
										baseStore.getMetadata().getName(),
										partitionId,
										this.selectionId,
										partition,
										this.flatteningInstructions,
										this.format,
										partition.getMixedWorkloadPool(),
										partitionUpdate,
										versionedPair) :
								null;
						partitionContents.put(partitionId, partitionContent);
					} else if (pair != null) {
						final DropPartitionTransactionContent partitionContent =
								new DropPartitionTransactionContent(
										previousVersion,
										baseStore.getMetadata().getName(),
										partitionId,
										this.selectionId,
										this.format,
										this.flatteningInstructions,
										versionedPair);
						partitionContents.put(partitionId, partitionContent);
					}
				}

				// Any drop stored under an id above the maximum would still be here and trip this
				// check when assertions are enabled.
				assert droppedPairs.isEmpty() :
						"Dropped partition(s) has/have been forgotten in store " + baseStore.getMetadata().getName() + ": " + Arrays.toString(
								droppedPairs.keys());
				return partitionContents;
			}
		}
		return Collections.emptyMap();
	}
}
