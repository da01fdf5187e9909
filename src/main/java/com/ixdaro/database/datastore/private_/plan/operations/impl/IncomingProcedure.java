package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountedCompleter;

/**
 * Callback called on every transaction update of the target partition containing all the incremental
 * information needed to update the references.
 * <p>
 * It also scans the records of a dropped partition, if any, to update the references pointing to them.
 */
class IncomingProcedure extends AIncomingProcedure<UpdateIncomingReferencesOperation.Consumer>
implements IStorePartitionUpdate.IProcedure {

	/** Serial UID. */
	private static final long serialVersionUID = 51_000L;

	/**
	 * Number of target keys buffered before one referencing-rows query, shared by the
	 * dropped-partition scan and the transaction impact.
	 */
	protected static final int BATCH_SIZE = 1024;

	/** List of all the modified target keys which have to be notified for updating references. */
	protected final ArrayList<int[]> updatedTargetKeys = new ArrayList<>(BATCH_SIZE);
	/** The dropped partition being pointed by {@link #reference}. */
	protected final IMultiVersionStorePartition droppedPartition;
	/** The store field positions of the target stores which form the keys of the targeted references. */
	protected final int[] targetFields;

	public IncomingProcedure(
			IStorePartitionTransaction ownerTransaction,
			IMultiVersionStorePartition targetPartition,
			final IConcreteReferenceTransaction concreteReference,
			final UpdateIncomingReferencesOperation.Consumer consumer,
			final CountedCompleter<?> parent,
			final IMultiVersionStorePartition droppedPartition
			) {
		super(ownerTransaction, targetPartition, concreteReference, consumer, parent);
		this.droppedPartition = droppedPartition;
		// The sort works on a copy, so the reference metadata's array is left unchanged. Keys are
		// read in ascending field-position order.
		this.targetFields = ArrayUtil.copyAndSort(this.reference.getMetadata().getTargetFieldPositions());
	}

	@Override
	public void recordAdded(final int targetRow) {
		final int[] addedRecord = this.targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(targetRow, this.targetFields);
		triggerUpdate(addedRecord);
	}

	@Override
	public void recordDeleted(final int targetRow) {
		final int[] deletedRecord = this.targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(targetRow, this.targetFields);
		triggerUpdate(deletedRecord);
	}

	@Override
	public void recordUpdated(int deletedRow, int addedRow) {
		final int[] addedRecord = this.targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(addedRow, this.targetFields);
		if (deletedRow == addedRow) {
			// Makes sure that we only call once triggerUpdate as both rows point on the same record
			triggerUpdate(addedRecord);
			return;
		}

		final int[] deletedRecord = this.targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(deletedRow, this.targetFields);

		// Compares key values, not rows. If a key goes from {5} to {7}, both {5} and {7} are
		// buffered, since references to either may change. If it stays {5}, it is buffered once.
		final boolean sameReferenceFields = Arrays.equals(addedRecord, deletedRecord);
		if (!sameReferenceFields) {
			// The target fields are different so we update both the added & removed targets
			triggerUpdate(deletedRecord);
		}
		triggerUpdate(addedRecord);
	}

	/**
	 * Triggers the update of the targeted references.
	 *
	 * @param targetRecord The record of the target store.
	 */
	protected void triggerUpdate(final int[] targetRecord) {
		this.updatedTargetKeys.add(targetRecord);
		if (this.updatedTargetKeys.size() >= BATCH_SIZE) {
			// Flushes as soon as the buffer holds BATCH_SIZE keys, so one query never receives
			// more than 1024 keys.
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
			this.updatedTargetKeys.clear();
		}
	}

	@Override
	public void complete() {
		// Sends the last partial batch. It is reached either at the end of the impact's execute or
		// directly when there is no impact.
		triggerUpdate();
	}

	@Override
	public void computeSafely() {
		// Keys from the dropped partition are buffered before the transaction impact is replayed.
		// Both use the same buffer, so one query may mix keys from the two sources.
		if (this.droppedPartition != null) {
			final int numFields = targetFields.length;
			this.droppedPartition.getMostRecentVersion().getRecords().scan((targetRow, scannedRecord) -> {
				final int[] point = new int[numFields];
				for (int i = 0; i < numFields; i++) {
					point[i] = scannedRecord.readInt(targetFields[i]);
				}
				triggerUpdate(point);
				return true;
			});
		}
		final IStorePartitionUpdate transactionImpact = getTransactionImpact();
		// Without an impact nothing else would flush, so complete is called directly to send the
		// keys collected from the dropped partition.
		if (transactionImpact != null) {
			transactionImpact.execute(this);
		} else {
			complete();
		}
	}

	/**
	 * @return The impact of the transaction on the target partition.
	 */
	protected IStorePartitionUpdate getTransactionImpact() {
		// Uses getTransaction, not getOrCreateTransaction, so no transaction is opened here; null
		// gives no impact.
		final IStorePartitionTransaction transaction = targetPartition.getTransaction();
		if (transaction != null) {
			return transaction.getImpact();
		}
		return null;
	}
}
