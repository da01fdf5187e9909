package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContent;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Transaction content made of all the records of each partition of a store.
 *
 */
public class InitialTransactionContent extends ATransactionContent {

	/**
	 * Constructor.
	 *
	 * @param baseStore   Store to read.
	 * @param format      Format of the records to read in the source store. Has to be synchronous with the previous store version.
	 * @param selectionId Id of the selection that this object will be send to.
	 * @param selection   Selection for which this object is read. It guides how the records should be read.
	 */
	public InitialTransactionContent(final IMultiVersionStore baseStore, final IRecordFormat format, final int selectionId, final ISelection selection) {
		// No previous version is passed, because the initial content is made of every record.
		super(baseStore, format, selectionId, selection, null);
	}

	@Override
	protected Map<Integer, IPartitionTransactionContent> createPartitionContents(final IMultiVersionStore baseStore,
			final IDatastoreSchemaVersion previousVersion) {

		final IStoreTransaction storeTransaction = baseStore.getTransaction();
		// With no store transaction there is nothing to read, so an empty map is returned.
		if (storeTransaction != null) {
			final int maxPartitionId = storeTransaction.getMaxPartitionId();
			// A negative maximum id means there are no partitions.
			if (maxPartitionId >= 0) {
				// The ids run from 0 to maxPartitionId inclusive, so for example a maximum of 3
				// gives up to 4 entries; the capacity is only a hint.
				final Map<Integer, IPartitionTransactionContent> partitionContents = new HashMap<>(maxPartitionId);
				for (int sourcePartitionId = 0; sourcePartitionId <= maxPartitionId; ++sourcePartitionId) {
					final IMultiVersionStorePartition partition = storeTransaction.getMultiVersionPartition(sourcePartitionId);
					// Partition ids may have gaps; missing partitions are skipped, so the map may
					// hold fewer entries than maxPartitionId + 1.
					if (partition != null) {
						// A null condition query makes every record of the partition part of the
						// content.
						partitionContents.put(sourcePartitionId, new InitialPartitionTransactionContent(
								baseStore.getTransactionContext(),
								baseStore.getMetadata().getName(),
								sourcePartitionId,
								this.selectionId,
								null,
								this.flatteningInstructions,
								this.format,
								partition.getMixedWorkloadPool()));
					}
				}
				return partitionContents;
			}
		}

		// Immutable empty map shared by both early exits.
		return Collections.emptyMap();
	}

}
