package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.concurrent.CountedCompleter;

/**
 * Callback called before a partition is dropped for which the store has reference(s) pointing towards it. <p> It is responsible for updating the reference.
 */
class DropIncomingProcedure extends CancellableCountedCompleter<Void> {

	/** Serial Uid. */
	private static final long serialVersionUID = 51_000L;

	/**
	 * Number of target keys buffered before one referencing-rows query. The buffer is flushed on
	 * reaching 1024 keys and once more after the scan.
	 */
	protected static final int BATCH_SIZE = 1024;

	/** Transaction owning the targeted references. */
	protected final IStorePartitionTransaction ownerTransaction;
	/** The concrete reference pointing to {@link #droppedPartition}. */
	protected final IConcreteReferenceTransaction reference;
	/** The consumer which will be updated with the modified references in {@link #ownerTransaction}. */
	protected final UpdateIncomingReferencesOperation.Consumer consumer;
	/** List of all the modified target keys which have to be notified for updating references. */
	protected final ArrayList<int[]> updatedTargetKeys = new ArrayList<>(BATCH_SIZE);
	/** The dropped partition being pointed by {@link #reference}. */
	protected final IMultiVersionStorePartition droppedPartition;
	/** The store field positions of the target stores which form the keys of the targeted references. */
	protected final int[] targetFields;

	public DropIncomingProcedure(
			IStorePartitionTransaction ownerTransaction,
			final IConcreteReferenceTransaction concreteReference,
			final UpdateIncomingReferencesOperation.Consumer consumer,
			final CountedCompleter<?> parent,
			final IMultiVersionStorePartition droppedPartition
			) {
		super(parent);
		this.ownerTransaction = ownerTransaction;
		this.reference = concreteReference;
		this.consumer = consumer;
		this.droppedPartition = droppedPartition;
		// The sort works on a copy, so the reference metadata's array is left unchanged. Keys are
		// read in ascending field-position order.
		this.targetFields = ArrayUtil.copyAndSort(this.reference.getMetadata().getTargetFieldPositions());
	}

	/**
	 * Triggers the update of the targeted references.
	 *
	 * @param targetRecord The record of the target store.
	 */
	protected void triggerUpdate(final int[] targetRecord) {
		this.updatedTargetKeys.add(targetRecord);
		// Flushes as soon as the buffer holds BATCH_SIZE keys, so at most 1024 keys go into one
		// query.
		if (this.updatedTargetKeys.size() >= BATCH_SIZE) {
			triggerUpdate();
		}
	}


	/**
	 * Triggers the update of the targeted references.
	 */
	protected void triggerUpdate() {
		if (!this.updatedTargetKeys.isEmpty()) {
			// The referencing rows are retrieved through the owner transaction.
			final IBitmap rows = this.reference.getReferencingRows(this.ownerTransaction, this.updatedTargetKeys);
			// A null result means no owner rows were returned, so the consumer is not called. The
			// buffer is still cleared.
			if (rows != null) {
				this.consumer.updateReference(rows);
			}
			// Clearing after each query means a buffered key is sent only once.
			this.updatedTargetKeys.clear();
		}
	}

	@Override
	public void computeSafely() {
		final int numFields = targetFields.length;
		this.droppedPartition.getMostRecentVersion().getRecords().scan((targetRow, scannedRecord) -> {
			// A new array is needed for each record because the buffer holds the arrays until the
			// next flush. Reusing one array would make every buffered key equal to the last one
			// read.
			final int[] point = new int[numFields];
			for (int i = 0; i < numFields; i++) {
				point[i] = scannedRecord.readInt(targetFields[i]);
			}
			triggerUpdate(point);
			return true;
		});
		// Sends the last partial batch, e.g. 200 keys after 5 full batches of 1024. On an empty
		// partition the buffer is empty and nothing is queried.
		triggerUpdate();
	}
}
