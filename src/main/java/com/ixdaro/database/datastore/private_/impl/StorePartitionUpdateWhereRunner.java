package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IRecordSetTransaction;
import com.ixdaro.database.datastore.private_.IUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.arrays.DictionaryProxyReadableArray;
import com.ixdaro.database.datastore.private_.arrays.DictionaryProxyWritableArray;
import com.ixdaro.database.datastore.private_.arrays.MarkedPositionsProxyWritableArray;
import com.ixdaro.database.datastore.private_.impl.StorePartitionTransaction.StorePartitionSingleUpdate;
import com.ixdaro.database.datastore.private_.impl.StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.plan.IMatchingRowsHolder;
import com.ixdaro.database.datastore.private_.record.IInPlaceWritableRecordSet;
import com.ixdaro.database.datastore.private_.record.impl.CopyOnWriteWritableArray;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

/**
 * Runs one update-where on a single partition. It applies the procedure to each matching row in
 * [startRowRange, endRowRange), writing in place when the record set allows it and by delete/add
 * otherwise. A row whose marked fields change is resubmitted as a new record. If that submission
 * is refused, the remaining rows go to a new work unit and this run stops.
 */
public class StorePartitionUpdateWhereRunner {

	/**
	 * Context to create the cursors.
	 */
	private IDatastoreView view;

	/**
	 * Target partition transaction on which the update where must be executed.
	 */
	protected final StorePartitionTransaction target;

	/**
	 * Record set transaction used to read and modify rows of the target partition.
	 */
	protected final IRecordSetTransaction records;

	/**
	 * Content of the partition on which the update where is executed.
	 */
	protected final StorePartitionContent content;


	/**
	 * Execution info used to run the update where.
	 */
	protected final UpdateWhereExecutionInfo executionInfo;

	/**
	 * Procedure implementing the actual update.
	 */
	protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;

	/**
	 * Key index of the partition, or null if there is none.
	 */
	protected final IMultiVersionUniqueRecordIndex keyIndex;

	/**
	 * Transaction on the {@link #keyIndex}.
	 */
	protected final IUniqueRecordIndexTransaction keyTransaction;

	/**
	 * Update notified of the deleted and updated rows. May be null.
	 */
	protected final IStorePartitionUpdate storePartitionUpdate;

	/**
	 * Overlay on top of the {@link #dictWrapperForWriting} which observes the fields updates and
	 * reports whether a change was made to any of the fields used as keys in indices.
	 */
	protected final MarkedPositionsProxyWritableArray positionMarkerProxy;

	/** Overlay on top of the record set converting fragments to their original values when read. */
	protected final DictionaryProxyReadableArray dictWrapperForSelectedFields;

	/** Overlay on top of the record set converting fragments to their original values when changed. */
	protected final DictionaryProxyWritableArray dictWrapperForWriting;

	/**
	 * In-place updatable view of the record set.
	 * Used to check whether the current row can be updated in-place, and in that case as the
	 * underlying of the {@link #dictWrapperForWriting}.
	 */
	protected final IInPlaceWritableRecordSet inPlaceWritableRecordSet;

	/** Temporary object reused for single updates. */
	protected final StorePartitionSingleUpdate singleUpdate;

	public StorePartitionUpdateWhereRunner(
			final IDatastoreView view,
			final StorePartitionTransaction target,
			final UpdateWhereExecutionInfo updateWhereExecutionInfo,
			final IStorePartitionUpdate storePartitionUpdate) {
		this.view = view;
		this.target = target;
		this.records = target.records;
		this.storePartitionUpdate = storePartitionUpdate;
		this.executionInfo = updateWhereExecutionInfo;
		this.content = target.base.content;
		IUpdateWhereInfo updateWhereInfo = updateWhereExecutionInfo.getUpdateWhereInfo();
		this.updateWhereProcedure = updateWhereInfo.getUpdateWhereProcedure();

		// With no key index, both keyIndex and keyTransaction stay null and every key-index step
		// below is skipped.
		this.keyIndex= this.content.getKeyIndex().orElse(null);
		this.keyTransaction = this.keyIndex==null ? null : this.keyIndex.getOrCreateTransaction();

		// Marked fields are those whose change cannot be written over the existing row, because
		// indexes, partitioning or references depend on them.
		this.positionMarkerProxy = new MarkedPositionsProxyWritableArray(this.records, getFieldsToMarkForUpdateWhere());
		this.dictWrapperForSelectedFields = new DictionaryProxyReadableArray(updateWhereInfo.getReadDictionnaries());
		this.dictWrapperForWriting = new DictionaryProxyWritableArray(updateWhereInfo.getWriteDictionnaries(), target.base.metadata.getStoreFormat().getRecordFormat());

		this.inPlaceWritableRecordSet = this.records.getInPlaceUpdatableRecordSet();

		this.singleUpdate = new StorePartitionSingleUpdate(target.getStoreMetadata().getName(), target.getPartitionId());
	}

	/** Returns a cursor on the rows on which the update must apply. */
	protected ICursor runUpdateWhereQuery() {
		ICompiledQuery query = this.executionInfo.updateWhereInfo.getQuery();
		IMatchingRowsHolder matchingRowsHolder = query.createResultHolder();
		// When the matching rows are already known, they seed the holder for this partition
		// instead of leaving the query to find them.
		if(this.executionInfo.rows != null) {
			matchingRowsHolder.setMatchingRowsForRoot(this.target.getPartitionId(), this.executionInfo.rows);
		}
		return query.runOnPartition(this.view, this.target.getPartitionId(), ICompiledQuery.WITHOUT_PARAMETER, matchingRowsHolder, true);

	}


	/**
	 * Returns the array of fields that must be watched as they correspond to key fields.
	 *
	 * @return the positions of the partitioning fields, the indexed fields and the reference owner fields of the target store.
	 */
	protected int[] getFieldsToMarkForUpdateWhere() {
		// the reference fields not necessarily in the indexed field, but necessary to update the reference
		final TIntSet markedIndices = new TIntHashSet();
		final IStoreMetadata targetStoreMetadata = target.getBase().getMetadata();
		markedIndices.addAll(targetStoreMetadata.getPartitioning().getPartitioningFields());
		markedIndices.addAll(targetStoreMetadata.getIndexedFields());
		final List<IReferenceMetadata> refMetadatas = targetStoreMetadata.getReferencesMetadata();
		// A null reference list is accepted and means no owner fields are added.
		if (refMetadatas != null) {
			for(IReferenceMetadata refMetadata : refMetadatas) {
				markedIndices.addAll(refMetadata.getOwnerFieldPositions());
			}
		}

		// The set drops duplicates, so a field that is both partitioning and indexed appears once.
		// Positions come out in hash-set order, not sorted.
		return markedIndices.toArray(new int[markedIndices.size()]);
	}



	/**
	 * Called when a marked field is changed while executing an in-place update.
	 *
	 * @param row The row
	 * @return <code>true</code> if the update needs to be interrupted, <code>false</code> otherwise
	 */
	protected boolean onMarkedFieldChangedWhileInPlaceUpdate(int row) {
		/*
		 * Remove the updated records
		 */
		final IRecordReader previousRecord = this.positionMarkerProxy.getOldMarkedValuesRecord(); // get raw values (not use the WRITTEN dictio).

		// try to remove the record from the key index, if defined
		if (this.keyTransaction != null) {
			// get key from record
			target.transferKeyInBuffer(previousRecord);
			// remove key
			this.keyTransaction.remove(target.keyBuffer);
		}

		// remove from other indices if exists
		target.deleteRecordUniqueFieldIndexes(previousRecord);

		// remove from non-unique index : no verification of uniqueness constraint
		for(IMultiVersionSecondaryRecordIndex fieldIndex : this.content.getSecondaryIndexes()) {
			fieldIndex.getOrCreateTransaction().remove(previousRecord, row);
		}

		// remove the row from the record set
		this.records.delete(row);


		if (this.storePartitionUpdate != null) {
			this.storePartitionUpdate.recordDeleted(row);
		}

		/*
		 * Resubmit to the queue
		 */
		final IRecordReader newRecordDictionarized = this.inPlaceWritableRecordSet.cloneInPlace();
		return resubmitUpdatedRecord(row, newRecordDictionarized);

	}


	/**
	 * Called when no marked field is changed while executing a delete/add update.
	 *
	 * @param row The row
	 * @param newRecordDictionarized Final values of the updated record
	 * @param previousRecord Initial values of the record, before the update.
	 */
	protected void onMarkedFieldUnchangedInDeleteAdd(int row, final IRecordReader newRecordDictionarized, final IRecordReader previousRecord) {
		if (this.keyIndex == null) {
			/*
			 * Only remove the record if there is no key index (=records are not unique).
			 * otherwise, just rewrite the value in the unique index
			 */
			target.deleteRecord(row, previousRecord, this.singleUpdate);
		}
		// singleUpdate collects the deleted and added rows of this pair so they can be reported as
		// one update.
		target.addRecord(newRecordDictionarized, this.singleUpdate);

		// Without a key index, the preceding delete fills the deleted side, so the pair can be
		// reported as an update.
		if (this.storePartitionUpdate != null && this.singleUpdate.isRecordUpdated()) {
			this.storePartitionUpdate.recordUpdated(this.singleUpdate.deletedRow, this.singleUpdate.addedRow);
		} else {
			assert (this.storePartitionUpdate == null || this.singleUpdate.isEmpty()) :
			"storePartitionUpdate: " + this.storePartitionUpdate + ", previousRecord: " + previousRecord;
		}

		// singleUpdate is shared across rows and must be empty before the next row.
		this.singleUpdate.reset();

	}

	/**
	 * Tries to update the input row in place, with the dictionnarized values.
	 *
	 * @param row Input row to update.
	 * @return <code>true</code> if the processing of the partition must be
	 *         interupted, <code>false</code> otherwise.
	 */
	protected boolean updateRecordInPlace(int row) {
		// Writes flow from the procedure through the marker proxy, which records changes to marked
		// fields, then through the dictionary wrapper into the record set at row.
		this.dictWrapperForWriting.setUnderlying(this.inPlaceWritableRecordSet);
		this.positionMarkerProxy.setUnderlyingCopy(this.dictWrapperForWriting, row);
		this.updateWhereProcedure.execute(this.dictWrapperForSelectedFields, this.positionMarkerProxy);
		// Some marked fields have changed
		if (this.positionMarkerProxy.hasModifiedMarkedPositions()) {
			// The values are already written in place. A marked change leaves indexes with stale
			// keys, so the row is removed and resubmitted.
			return onMarkedFieldChangedWhileInPlaceUpdate(row);
		}
		return false;
	}

	/**
	 * Tries to update the input row using the delete/add strategy, with the dictionnarized values.
	 *
	 * @param row Input row to update.
	 * @return <code>true</code> if the processing of the partition must be
	 *         interupted, <code>false</code> otherwise.
	 */
	protected boolean updateRecordViaDeleteAdd(int row) {
		final IRecordReader previousRecord = this.records.read(row); // get raw values (not use the WRITTEN dictio.)

		// Writes land in the copy-on-write array, leaving previousRecord intact for the index
		// removal and the delete that follow.
		final CopyOnWriteWritableArray writeTarget = new CopyOnWriteWritableArray(previousRecord);
		final IRecordReader newRecordDictionarized = writeTarget;
		this.dictWrapperForWriting.setUnderlying(writeTarget);
		this.positionMarkerProxy.setUnderlyingNonCopy(this.dictWrapperForWriting);

		this.updateWhereProcedure.execute(this.dictWrapperForSelectedFields, this.positionMarkerProxy);

		if (!writeTarget.hasWrittenSomething()) {
			// shallow copy has been used so if no field has been written, it means no update.
			// No need to perform updates, operation is a no-op, in practice.
			return false;
		}

		// Some marked fields have changed
		if (this.positionMarkerProxy.hasModifiedMarkedPositions()) {
			// The old row and its index entries are removed using the original values before the
			// new ones are submitted.
			target.deleteRecord(row, previousRecord, this.storePartitionUpdate);
			return resubmitUpdatedRecord(row, newRecordDictionarized);
		} else {
			this.onMarkedFieldUnchangedInDeleteAdd(row, newRecordDictionarized, previousRecord);
		}
		return false;
	}

	protected boolean resubmitUpdatedRecord(int row, final IRecordReader newRecordDictionarized) {
		// An accepted submission returns false, and the caller goes on with the next row.
		if (!target.getParentTransaction().submitRecordNonBlocking(newRecordDictionarized)) {
			// The remainder keeps the same end and bitmap and starts after this row. For example,
			// with a range of [0, 100) and a stop at row 42, the new unit processes [43, 100).
			final UpdateWhereExecutionInfo remainder = new UpdateWhereExecutionInfo(this.executionInfo.updateWhereInfo, row + 1, this.executionInfo.getEndRowRange(), this.executionInfo.rows);
			target.submitUpdateWhereNonBlocking(remainder);
			// Stop processing current partition, the remaining rows are
			// handled by the resubmitted work unit
			return true;
		}
		return false;
	}

	protected void run() {
		try(final ICursor cursor = runUpdateWhereQuery()) {
			while (cursor.next()) {
				int row = cursor.getCurrentRow();

				if (row < this.executionInfo.getStartRowRange()) {
					// Skip rows before the range to process
					continue;
				}
				// Returning rather than skipping relies on the cursor giving rows in increasing
				// order.
				if (row >= this.executionInfo.getEndRowRange()) {
					// Stop at the end of the range to process
					return;
				}

				// Rows the cursor reports that no longer exist in the record set are not updated.
				if (!this.records.exists(row)) {
					// skip removed rows
					continue;
				}

				final IRecordReader currentRecordDict = cursor.getRecord();
				// The procedure reads through this wrapper, so it must be pointed at the current
				// row's query record before executing.
				this.dictWrapperForSelectedFields.setUnderlying(currentRecordDict);
				this.inPlaceWritableRecordSet.setRow(row);
				boolean shouldStopAtThisRow;
				// The strategy is chosen per row, since in-place support is checked for the
				// current row only.
				if(inPlaceWritableRecordSet.isInPlaceWriteCurrentRowSupported()) {
					shouldStopAtThisRow = this.updateRecordInPlace(row);
				} else {
					shouldStopAtThisRow = this.updateRecordViaDeleteAdd(row);
				}
				/*
				 * Stop iterating on the partition if the processing was interrupted and the remainder resubmitted
				 */
				if(shouldStopAtThisRow) {
					return;
				}
			}
		}

	}


}
