package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

/**
 * Update of a store partition computed by a delta query between two versions. It records the
 * changes as they are found and can be {@link #swap() swapped} to describe the way back.
 */
public class StorePartitionUpdateForDeltaQueries implements IStorePartitionUpdate {

	/** The name of the store. */
	protected final String storeName;

	/** The id of the partition. */
	protected final int partitionId;

	/** The added rows. */
	protected TIntList added = new TIntArrayList();

	/** The deleted rows. */
	protected TIntList deleted = new TIntArrayList();

	/** The old row of each update. */
	protected TIntList updatedOld = new TIntArrayList();

	/** The new row of each update, at the same position as its old row. */
	protected TIntList updatedNew = new TIntArrayList();

	/**
	 * @param storeName the name of the store
	 * @param partitionId the id of the partition
	 */
	public StorePartitionUpdateForDeltaQueries(final String storeName, final int partitionId) {
		this.storeName = storeName;
		this.partitionId = partitionId;
	}

	@Override
	public String getStoreName() {
		return this.storeName;
	}

	@Override
	public int getPartitionId() {
		return this.partitionId;
	}

	@Override
	public void recordAdded(final int recordIndex) {
		this.added.add(recordIndex);
	}

	@Override
	public void recordDeleted(final int recordIndex) {
		this.deleted.add(recordIndex);
	}

	@Override
	public void recordUpdated(final int oldRecordIndex, final int newRecordIndex) {
		this.updatedOld.add(oldRecordIndex);
		this.updatedNew.add(newRecordIndex);
	}

	@Override
	public void referencedRecordUpdated(final int index) {
		recordUpdated(index, index);
	}

	/** Exchanges the added and the deleted rows, and the old and the new rows of the updates. */
	public void swap() {
		final TIntList a = this.added;
		this.added = this.deleted;
		this.deleted = a;
		final TIntList u = this.updatedOld;
		this.updatedOld = this.updatedNew;
		this.updatedNew = u;
	}

	@Override
	public void execute(final IProcedure procedure) {
		this.added.forEach(row -> {
			procedure.recordAdded(row);
			return true;
		});
		this.deleted.forEach(row -> {
			procedure.recordDeleted(row);
			return true;
		});
		for (int i = 0; i < this.updatedOld.size(); i++) {
			procedure.recordUpdated(this.updatedOld.get(i), this.updatedNew.get(i));
		}
		procedure.complete();
	}

	@Override
	public int size() {
		return this.added.size() + this.deleted.size() + this.updatedOld.size();
	}

	@Override
	public int getNbRecordsAdded() {
		return this.added.size();
	}

	@Override
	public int getNbRecordsUpdated() {
		return this.updatedOld.size();
	}

	@Override
	public int getNbRecordsDeleted() {
		return this.deleted.size();
	}
}
