package com.ixdaro.database.datastore.private_.view.impl;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.datastore.api.transaction.ITransactionListener;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PartiallyKnownPartitioning;

import gnu.trove.map.TIntIntMap;

import lombok.RequiredArgsConstructor;

/**
 * Used to ensure the synchronization between the views's partitioning and the base store's one.
 */
@RequiredArgsConstructor
class ViewPartitioningSynchronizer implements ITransactionListener {

	private final DatastoreDataStreamer streamer;

	@Override
	public void transactionStarted(final long transactionId, ITransactionInformation transactionInfo) {
		// Partitionings are aligned at the start of every transaction, so views pick up partitions
		// the base stores have gained since the last check.
		this.synchronizePartitioningsWithDatastore();
	}

	@Override
	public void transactionCommitted(final long transactionId, IEpoch newVersionEpoch) {
		// nothing to do
	}

	@Override
	public void transactionRolledBack(long transactionId) {
		// nothing to do
	}

	/**
	 * Synchronize the underlying stores's partitioning of each materialized view with the underlying base store's.
	 */
	public void synchronizePartitioningsWithDatastore() {
		this.streamer.getListViews().getTrackedItems().forEach(this::synchronizePartitioning);
		this.streamer.getAggregateViews().getTrackedItems().forEach(this::synchronizePartitioning);
	}

	private void synchronizePartitioning(final DatastoreListStreamedView view) {
		synchronizePartitioning(
				view.getPartitioning(),
				getBaseStorePartitioning(view.getUnderlyingQuery().getOriginatingQuery().getStoreName()),
				view.getFieldMapping());
	}

	private void synchronizePartitioning(final DatastoreAggStreamedView view) {
		synchronizePartitioning(
				view.getPartitioning(),
				getBaseStorePartitioning(view.getUnderlyingQuery().getUnderlyingQuery().getBaseTable()),
				view.getFieldMapping());
	}

	private void synchronizePartitioning(
			final IPartitioning viewPartitioning,
			final IPartitioning baseStorePartitioning,
			final TIntIntMap fieldMapping
	) {
		// Partition ids start at 0, so a base max id of 3 means 4 partitions.
		final int targetPartitionCount = baseStorePartitioning.getMaxPartitionId() + 1;

		// The view is only ever grown; a view whose max id already reaches the base's max id is
		// left untouched.
		if (viewPartitioning.getMaxPartitionId() < targetPartitionCount - 1) {
			// Partially known partitionings align themselves from their original, instead of being
			// mapped id by id.
			if (viewPartitioning instanceof final PartiallyKnownPartitioning partialPartitioning) {
				partialPartitioning.synchronizeWithOriginal();
			} else {
				// Starts from the view's current max id, or 0 when it is negative. With a view max
				// of 1 and a base max of 3, ids 1, 2 and 3 are mapped, and each must map to the
				// same id.
				for (
						int partId = Math.max(0, viewPartitioning.getMaxPartitionId());
						partId < targetPartitionCount;
						partId++) {
					final int resultId = viewPartitioning.getPartitionId(
							baseStorePartitioning, fieldMapping,
							partId);
					assert resultId == partId
							: "Partitioning not aligned with its underlying for partition " + partId + " -> " + resultId;

				}
			}
		}
	}

	/**
	 * Returns the partitioning that is currently used by a store.
	 *
	 * @param baseStoreName the name of the store.
	 * @return the partitioning that the store currently uses.
	 */
	private IPartitioning getBaseStorePartitioning(final String baseStoreName) {
		return this.streamer.getDatastore()
				.getQueryMetadata()
				.getMetadata()
				.getStoreMetadata(baseStoreName)
				.getPartitioning();
	}

}
