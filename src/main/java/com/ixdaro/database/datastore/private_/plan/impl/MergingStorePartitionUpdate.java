package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Update of a store partition during a transaction, where successive changes of one record merge
 * into one: a record added then removed leaves nothing, a record added then updated is added, a
 * record updated twice is updated once from its first row to its last one.
 */
public class MergingStorePartitionUpdate implements IStorePartitionUpdate {

	/** The name of the store. */
	protected final String storeName;

	/** The id of the partition. */
	protected final int partitionId;

	/** The added rows. */
	protected final TIntSet added = new TIntHashSet();

	/** The removed rows. */
	protected final TIntSet removed = new TIntHashSet();

	/** The updates: new row to old row. */
	protected final TIntIntMap update = new TIntIntHashMap();

	/** The rows whose record is unchanged but whose referenced record was updated. */
	protected final TIntSet updatedByTarget = new TIntHashSet();

	/**
	 * @param storeName the name of the store
	 * @param partitionId the id of the partition
	 */
	public MergingStorePartitionUpdate(final String storeName, final int partitionId) {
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

	/** @return the added rows */
	public TIntCollection getAdded() {
		return this.added;
	}

	/** @return the removed rows */
	public TIntCollection getRemoved() {
		return this.removed;
	}

	/** @return the updates, from the new row to the old row */
	public TIntIntMap getUpdate() {
		return this.update;
	}

	/** @return the rows updated because their referenced record was updated */
	public TIntCollection getUpdatedByTarget() {
		return this.updatedByTarget;
	}

	@Override
	public synchronized void recordAdded(final int recordIndex) {
		this.added.add(recordIndex);
	}

	@Override
	public synchronized void recordDeleted(final int recordIndex) {
		if (this.added.remove(recordIndex)) {
			return;
		}
		if (this.update.containsKey(recordIndex)) {
			this.removed.add(this.update.remove(recordIndex));
			return;
		}
		this.updatedByTarget.remove(recordIndex);
		this.removed.add(recordIndex);
	}

	@Override
	public synchronized void recordUpdated(final int oldRecordIndex, final int newRecordIndex) {
		if (this.added.remove(oldRecordIndex)) {
			this.added.add(newRecordIndex);
			return;
		}
		final int firstRow;
		if (this.update.containsKey(oldRecordIndex)) {
			firstRow = this.update.remove(oldRecordIndex);
		} else {
			this.updatedByTarget.remove(oldRecordIndex);
			firstRow = oldRecordIndex;
		}
		this.update.put(newRecordIndex, firstRow);
	}

	@Override
	public synchronized void referencedRecordUpdated(final int index) {
		if (!this.added.contains(index) && !this.update.containsKey(index)) {
			this.updatedByTarget.add(index);
		}
	}

	@Override
	public void execute(final IProcedure procedure) {
		this.added.forEach(row -> {
			procedure.recordAdded(row);
			return true;
		});
		this.removed.forEach(row -> {
			procedure.recordDeleted(row);
			return true;
		});
		this.update.forEachEntry((newRow, oldRow) -> {
			procedure.recordUpdated(oldRow, newRow);
			return true;
		});
		this.updatedByTarget.forEach(row -> {
			procedure.recordUpdated(row, row);
			return true;
		});
		procedure.complete();
	}

	@Override
	public int size() {
		return this.added.size() + this.removed.size() + this.update.size() + this.updatedByTarget.size();
	}

	@Override
	public int getNbRecordsAdded() {
		return this.added.size();
	}

	@Override
	public int getNbRecordsUpdated() {
		return this.update.size() + this.updatedByTarget.size();
	}

	@Override
	public int getNbRecordsDeleted() {
		return this.removed.size();
	}
}
