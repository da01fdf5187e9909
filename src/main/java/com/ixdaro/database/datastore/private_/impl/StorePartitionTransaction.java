package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.description.IDuplicateKeyHandler;
import com.ixdaro.database.datastore.api.description.IKeyEventContext;
import com.ixdaro.database.datastore.api.description.IStoreDescriptionBuilder;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.record.KeyConstraintViolationException;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IRecordSetTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.TransactionType;
import com.ixdaro.database.datastore.private_.description.impl.KeyEventContext;
import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.plan.impl.MergingStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.concurrency.internal.lock.NonReentrantLock;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;

import lombok.Generated;

/**
 * Implementation of {@link IStorePartitionTransaction}.
 *
 */
public class StorePartitionTransaction implements IStorePartitionTransaction {

	/** Default number of records to process in batched mode. */
	public static final int DEFAULT_BATCH_SIZE = 1024;

	/** Class logger. */
	protected static final Logger logger = Logger
			.getLogger(StorePartitionTransaction.class.getName());

	/** Multi-version store partition this transaction works on. */
	protected final MultiVersionStorePartition mvPartition;
	/** Store partition base on which the transaction works. */
	protected volatile StorePartitionBase base;
	/** Parent transaction. */
	protected final IStoreTransaction parentTransaction;
	/** Store transaction context. */
	protected final IDatastoreTransactionContext transactionContext;
	/** Current store partition content on which the transaction works. */
	protected volatile StorePartitionContent content;

	/** Record set transaction. */
	protected volatile IRecordSetTransaction records;
	/** Transaction concrete references. */
	protected volatile List<IConcreteReferenceTransaction> concreteReferences;
	/** Transaction unique indexes (key index first). */
	protected volatile IUniqueRecordIndexTransaction[] uniqueIndexes;
	/** Transaction secondary indexes. */
	protected volatile ISecondaryRecordIndexTransaction[] secondaryIndexes;
	/** Type of the transaction. */
	protected final TransactionType type;

	/** Worker creation lock . */
	protected final Lock workerCreationLock = new NonReentrantLock();
	/** In-transaction worker. */
	protected volatile StorePartitionWorker worker;

	/** Interface for the update to the store partition this is in charge of. */
	protected final IStorePartitionUpdate impact;


	/** Buffer for the key when processing read/update/delete operations. */
	protected final int[] keyBuffer;
	/** Positions of the key fields. */
	protected final int[] keyFields;



	/**
	 * Constructs a {@link StorePartitionTransaction}.
	 *
	 * @param mvPartition Multi-version store partition this is the transaction on
	 * @param base Partition data to use as input
	 * @param parentTransaction Parent store transaction
	 * @param type Transaction type
	 * @param context Context
	 */
	public StorePartitionTransaction(
			final MultiVersionStorePartition mvPartition,
			final StorePartitionBase base,
			final IStoreTransaction parentTransaction,
			final TransactionType type,
			final IDatastoreTransactionContext context) {
		this.mvPartition = mvPartition;
		this.base = base;
		this.parentTransaction = parentTransaction;
		this.impact = new MergingStorePartitionUpdate(base.getMetadata().getName(),
				base.getPartitionId());
		this.type = type;
		this.transactionContext = context;

		final StorePartitionContent content = base.content;
		if (content != null) {
			setContent(content);
			this.keyBuffer = content.getKeyIndex()
						 .map(index -> new int[index.getFieldPositions().length])
                         .orElse(null);
			this.keyFields = content.getKeyIndex().map(IMultiVersionRecordIndex::getFieldPositions)
					.orElse(null);
		} else {
			this.keyBuffer = null;
			this.keyFields = null;
		}
	}

	/**
	 * @return the parent transaction
	 */
	public IStoreTransaction getParentTransaction() {
		assert null != this.parentTransaction;
		return this.parentTransaction;
	}

	@Override
	public IDatastoreTransactionContext getContext() {
		return this.transactionContext;
	}

	/**
	 * @param base Partition base this transaction is working on
	 *
	 * @return the batch size
	 */
	protected int getBatchSize(final StorePartitionBase base) {
		final String batchSizeProp =
				base.getStoreInternals().getProperties().getProperty("batchSize", String.valueOf(
				DEFAULT_BATCH_SIZE));
		return Integer.parseInt(batchSizeProp);
	}

	@Override
	public IStoreMetadata getStoreMetadata() {
		return this.base.getMetadata();
	}

	@Override
	public int getPartitionId() {
		return this.base.getPartitionId();
	}

	@Override
	public IStorePartitionUpdate getImpact() {
		return this.impact;
	}

	@Override
	public IRecordSetTransaction getRecords() {
		return this.records;
	}

	@Override
	public IConcreteReferenceTransaction getConcreteReference(final int index) {
		return this.concreteReferences.get(index);
	}

	@Override
	public int getReferenceCount() {
		return this.concreteReferences.size();
	}

	@Override
	public IUniqueRecordIndexTransaction[] getUniqueIndexes() {
		return this.uniqueIndexes;
	}

	@Override
	public ISecondaryRecordIndexTransaction[] getSecondaryIndexes() {
		return this.secondaryIndexes;
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return this.base.mixedWorkloadPool;
	}

	@Override
	public void submitRecord(final IRecordReader recordReader) {
		getOrCreateWorker().addRecord(recordReader);
	}

	@Override
	public boolean submitRecordNonBlocking(final IRecordReader recordReader) {
		return getOrCreateWorker().addRecordNonBlocking(recordReader);
	}

	@Override
	public void submitDeletion(final IRecordReader recordReader) {
		getOrCreateWorker().removeRecord(recordReader);
	}

	@Override
	public void submitDeleteWhere(final ICompiledQuery query) {
		getOrCreateWorker().removeWhere(query);
	}

	@Override
	public void submitUpdateWhere(
			final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		getOrCreateWorker().updateWhere(updateWhereExecutionInfo);
	}

	/**
	 * Submit an {@link
	 * StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo} to the worker asynchronously.
	 * If there is a decision change while an {@link StorePartitionUpdateWhereUnit} is running,
	 * the UpdateWhereExecutionInfo will be ignored by the {@link StorePartitionWorker} and the data associated to this
	 * record will be removed.
	 *
	 * @param updateWhereExecutionInfo the update where execution info
	 */
	protected void submitUpdateWhereNonBlocking(
			final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		getOrCreateWorker().updateWhereNonBlocking(updateWhereExecutionInfo);
	}

	@Override
	public void submitRevertToVersion(final IStorePartitionVersion targetVersion) {
		getOrCreateWorker().revertToVersion(targetVersion);
	}

	@Override
	public void submitTask(final ForkJoinTask<?> task) {
		this.base.submitTask(task);
	}

	@Override
	public void addRecord(final IRecordReader recordReader, final IStorePartitionUpdate update) {
		final Object fence = acquireFence();
		try {
			unsafeAddRecord(recordReader, update);
		} finally {
			releaseFence(fence);
		}
	}

	/**
	 * Adds a record to the record set.
	 * Assumes a fence is in place - and does not create one.
	 *
	 * @param recordReader Record to add
	 * @param update       Impact to update
	 */
	protected void unsafeAddRecord(final IRecordReader recordReader,
			final IStorePartitionUpdate update) {
		final StorePartitionContent content = this.content;

		IRecordReader recordToAdd = recordReader;
		if (content.keyIndexPosition < 0) {
			// No lookup if index is append-only
			doAddRecord(recordToAdd, update, null, Integer.MAX_VALUE);
		} else {
			final IUniqueRecordIndexTransaction keyIndexTransaction = content.getUniqueIndexes()[content.keyIndexPosition].getOrCreateTransaction();

			transferKeyInBuffer(recordReader);

			// Lookup if some identical record already exist
			final int previousRow = keyIndexTransaction.getRow(keyBuffer);

			if (previousRow != Integer.MAX_VALUE) {
				recordToAdd = this.selectBetweenDuplicates(recordReader,
						previousRow,
						content.getRecords().getMostRecentVersion().exists(previousRow));
				if (recordToAdd == null) {
					return;
				}
			}

			doAddRecord(recordToAdd, update, keyIndexTransaction, previousRow);
		}
	}

	@SuppressWarnings("resource")
	protected IRecordReader selectBetweenDuplicates(
			IRecordReader recordReader,
			int previousRow,
			boolean duplicateInDatastore) {
		IDuplicateKeyHandler duplicateKeyHandler = base.getStoreInternals().getDuplicateKeyHandler();
		final IRecordReader previousRecord = getRecords().read(previousRow);
		final IKeyEventContext context = new KeyEventContext(getStoreMetadata(),
				getPartitionId(),
				base.getStoreInternals().getDictionaryProvider());

		IRecordReader recordToAdd = null;

		if (duplicateInDatastore) {
			recordToAdd = duplicateKeyHandler.selectDuplicateKeyInDatastore(recordReader, previousRecord, context);
			if(recordToAdd != null && this.getStoreMetadata().updateOnlyIfDifferent()) {
				// Only differing records are updated: skip the record if its content is unchanged
				if (Records.sameContent(recordToAdd, previousRecord)) {
					return null;
				}
			}
		} else {
			recordToAdd = duplicateKeyHandler.selectDuplicateKeyWithinTransaction(recordReader, previousRecord, context);
			// When a duplicate key is found within a transaction and the selected added record is the same, it is ignored
			if(recordToAdd != null && Records.sameContent(recordToAdd, previousRecord)) {
				return null;
			}
		}

		return recordToAdd;
	}




	protected void doAddRecord(final IRecordReader recordToAdd, final IStorePartitionUpdate update,
			final IUniqueRecordIndexTransaction keyIndexTransaction, final int previousRow)
					throws IxdaRoRuntimeException {
		final int row = this.records.add(recordToAdd);
		if (row == Integer.MAX_VALUE) {
			throw new IxdaRoRuntimeException("Partition capacity exceeded, cannot add record.");
		}
		if (keyIndexTransaction != null) {
			final int otherPreviousRow = keyIndexTransaction.index(keyBuffer, row);
			assert otherPreviousRow == previousRow : otherPreviousRow + " <> " + previousRow;
		}
		if (previousRow != Integer.MAX_VALUE) {
			// Update
			this.records.delete(previousRow);
			addRecordFieldIndexesAndReferences(recordToAdd, row, previousRow);
			if (update != null) {
				update.recordUpdated(previousRow, row);
			}
		} else {
			// Add
			addRecordFieldIndexesAndReferences(recordToAdd, row, Integer.MAX_VALUE);
			if (update != null) {
				update.recordAdded(row);
			}
		}
	}

	protected void transferKeyInBuffer(final IRecordReader recordReader) {
		final int[] keyFields = this.keyFields;
		final int lgth = keyFields.length;
		final int[] buffer = keyBuffer;
		for (int i = 0; i < lgth; i++) {
			buffer[i] = recordReader.readInt(keyFields[i]);
		}
	}


	/**
	 * Adds a record to field indexes and updates concrete references.
	 * Assumes key has already been indexed.
	 *
	 * @param recordReader Added/updated record
	 * @param row          Row of the added record
	 * @param previousRow  Row of the deleted record, if applicable
	 */
	protected void addRecordFieldIndexesAndReferences(final IRecordReader recordReader,
			final int row, final int previousRow) {
		final StorePartitionContent content = this.content;

		final IRecordReader previousRecord =
				previousRow != Integer.MAX_VALUE ? content.getRecords().getTransaction().readDeleted(previousRow) :
						null;

		assert previousRow == Integer.MAX_VALUE || previousRecord != null;

		for (final IMultiVersionUniqueRecordIndex fieldIndex : content.getOtherUniqueIndexes()) {
			final IUniqueRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
			final int otherPreviousRow = trans.index(recordReader, row);
			if (otherPreviousRow == Integer.MAX_VALUE && previousRow != Integer.MAX_VALUE) {
				trans.remove(previousRecord);
			} else if (otherPreviousRow != previousRow) {
				final IReferenceMetadata cause = this.findGuiltyReference(fieldIndex);

				throw new KeyConstraintViolationException(recordReader,
						content.getRecords().getTransaction().read(otherPreviousRow),
						new KeyEventContext(getStoreMetadata(), getPartitionId(),
								base.getStoreInternals().getDictionaryProvider()),
						fieldIndex.getFieldPositions(), cause == null ? null : cause.getName());
			}
		}

		for (final IMultiVersionSecondaryRecordIndex fieldIndex : content.getSecondaryIndexes()) {
			final ISecondaryRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
			if (previousRow != Integer.MAX_VALUE) {
				trans.remove(previousRecord, previousRow);
			}
			trans.index(recordReader, row);
		}

		for (final IConcreteReferenceTransaction concreteRefTx : this.concreteReferences) {
			concreteRefTx.ownerUpdated(recordReader, row);
		}
	}

	/**
	 * Searches the reference from which the guilty field index comes from.
	 *
	 * @return null if not found, the corresponding {@link IReferenceMetadata}
	 * otherwise.
	 */
	protected IReferenceMetadata findGuiltyReference(final IMultiVersionUniqueRecordIndex guiltyFieldIndex) {
		// Get the source store
		final String guiltyTargetStoreName = this.getStoreMetadata().getName();
		final List<IMultiVersionStore> possibleReferenceOwners = this.transactionContext
				.getReferencingStores(guiltyTargetStoreName);

		// Get the fields of the key constraint
		final int[] guiltyTargetFieldPositions = guiltyFieldIndex.getFieldPositions();

		// Get the reference
		final Optional<IReferenceMetadata> guiltyRef = possibleReferenceOwners.stream()
				.map(IMultiVersionStore::getMetadata)
				// Ref stream
				.map(IStoreMetadata::getReferencesMetadata)
				.flatMap(Collection::stream)
				// Filtering on still possible refs
				.filter(refMetadata -> refMetadata.getTargetStoreName().equals(guiltyTargetStoreName)
						// The target field positions are compared in sorted order
						&& Arrays.equals(ArrayUtil.copyAndSort(refMetadata.getTargetFieldPositions()),
								guiltyTargetFieldPositions))
				.findAny();

		return guiltyRef.orElse(null);
	}


	protected void deleteRecordFieldIndexes(
			final IRecordReader recordReader,
			final int row) {
		deleteRecordUniqueFieldIndexes(recordReader);

		for (final IMultiVersionSecondaryRecordIndex fieldIndex : this.base.getContent().getSecondaryIndexes()) {
			final ISecondaryRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
			trans.remove(recordReader, row);
		}
	}

	protected void deleteRecordUniqueFieldIndexes(
			final IRecordReader recordReader) {
		for (final IMultiVersionUniqueRecordIndex fieldIndex : this.base.getContent()
				.getOtherUniqueIndexes()) {
			final IUniqueRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
			trans.remove(recordReader);
		}
	}

	@Override
	public void deleteRecord(
			final IRecordReader recordReader,
			final IStorePartitionUpdate update
	) {
		// Deletions require a key index
		if (this.base.getContent().keyIndexPosition < 0) {
			throw new UnsupportedOperationException(
					"Deletions are not supported in append-only partitions. " + this);
		}
		transferKeyInBuffer(recordReader);
		this.deleteRecord(keyBuffer, update);
	}

	/**
	 * Deletes a record using its point.
	 *
	 * @param point  Point of the record to delete
	 * @param update Impact to update
	 */
	protected void deleteRecord(final int[] point, final IStorePartitionUpdate update) {
		final Object fence = acquireFence();

		try {
			unsafeDeleteRecord(point, update);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void deleteRecord(final int row, final IRecordReader recordReader,
			final IStorePartitionUpdate update) {
		final Object fence = acquireFence();

		try {
			unsafeDeleteRecord(row, recordReader, update);
		} finally {
			releaseFence(fence);
		}
	}

	/**
	 * Acquires a fence for this thread.
	 *
	 * @return Fence
	 */
	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Releases a fence for this thread.
	 *
	 * @param fence Fence
	 */
	protected void releaseFence(final Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	/**
	 * Deletes a record using its row and point.
	 * Assumes a fence is in place - and does not create one.
	 *
	 * @param row         Row of the record to delete
	 * @param recordReader record to remove
	 * @param update      Impact to update
	 */
	protected void unsafeDeleteRecord(final int row, final IRecordReader recordReader,
			final IStorePartitionUpdate update) {
		this.records.delete(row);

		final StorePartitionContent content = this.base.getContent();
		if (content.keyIndexPosition >= 0) {
			transferKeyInBuffer(recordReader);
			final IMultiVersionUniqueRecordIndex keyIndex = content.getUniqueIndexes()[content.keyIndexPosition];
			keyIndex.getOrCreateTransaction().remove(keyBuffer);
		}
		deleteRecordFieldIndexes(recordReader, row);

		if (update != null) {
			update.recordDeleted(row);
		}
	}

	/**
	 * Deletes a record using its point.
	 * Assumes a fence is in place - and does not create one.
	 *
	 * @param point  Point of the record to delete
	 * @param update Impact to update
	 */
	protected void unsafeDeleteRecord(final int[] point, final IStorePartitionUpdate update) {
		// Deletions require a key index
		if (this.content.keyIndexPosition < 0) {
			throw new UnsupportedOperationException(
					"Deletions are not supported in append-only partitions. " + this);
		}
		final IMultiVersionUniqueRecordIndex keyIndex = this.content.getUniqueIndexes()[this.content.keyIndexPosition];
		final IUniqueRecordIndexTransaction keyIndexTransaction = keyIndex.getOrCreateTransaction();
		// Lookup the row of the record with this key
		final int row = keyIndexTransaction.getRow(point);
		if (row != Integer.MAX_VALUE) {
			final IRecordReader previousRecord = this.records.read(row);
			this.records.delete(row);
			keyIndexTransaction.remove(point);
			deleteRecordFieldIndexes(previousRecord, row);

			if (update != null) {
				update.recordDeleted(row);
			}
		} else {
			onRemoveUnknownKey(this.base.getStoreInternals(),
					point.clone(),
					getStoreMetadata(),
					getPartitionId(),
					base.getStoreInternals().getDictionaryProvider());
		}
	}

	/**
	 * Triggers the handling of a remove event for non-existing key.
	 *
	 * @param internals                   The store internals.
	 * @param dictionarizedIndexValue     The dictionarized index value.
	 * @param storeMetadata               The store metadata.
	 * @param partitionId                 The partition id.
	 * @param dictionaryProviderForLoading the dictionary provider (Dictionaries are in READ mode).
	 */
	protected static void onRemoveUnknownKey(
			final StoreInternals internals, final int[] dictionarizedIndexValue,
			final IStoreMetadata storeMetadata,
			final int partitionId,
			final IDictionaryProvider dictionaryProviderForLoading) {
		final IStoreDescriptionBuilder.IRemoveUnknownKeyListener listener = internals.getRemoveUnknownKeyListener();
		if (listener != null) {
			listener.onRemoveUnknownKey(dictionarizedIndexValue, new KeyEventContext(storeMetadata,
					partitionId, dictionaryProviderForLoading));
		}
	}

	@Override
	public void deleteWhere(final ICursor cursor, final IStorePartitionUpdate update) {
		final Optional<IMultiVersionUniqueRecordIndex> keyIndex =
				this.base.getContent().getKeyIndex();

		final IUniqueRecordIndexTransaction keyTransaction =
				keyIndex.map(IMultiVersionUniqueRecordIndex::getOrCreateTransaction).orElse(null);

		while (cursor.next()) {
			final IRecordReader reader = cursor.getRecord();
			final int row = cursor.getCurrentRow();

			for (final IMultiVersionSecondaryRecordIndex fieldIndex : this.base.getContent()
					.getSecondaryIndexes()) {
				final ISecondaryRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
				trans.remove(reader, row);
			}

			final IRecordReader previousRecord = this.records.read(row);
			this.records.delete(row);
			if (keyTransaction != null) {
				transferKeyInBuffer(previousRecord);
				keyTransaction.remove(keyBuffer);
			}
			this.deleteRecordUniqueFieldIndexes(previousRecord);
			if (update != null) {
				update.recordDeleted(row);
			}
		}
	}

	@Override
	public void updateWhere(
			final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo,
			final IStorePartitionUpdate storePartitionUpdate) {
		new StorePartitionUpdateWhereRunner(
				this.transactionContext,
				this,
				updateWhereExecutionInfo,
				storePartitionUpdate).run();
	}

	@Override
	public TransactionType getType() {
		return this.type;
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		assert ensureOperationsHaveBeenFlushed() : "There are some operations to be flushed on the " +
				"partition " + this.getPartitionId() + " of the store " + this.getStoreMetadata()
				.getName() + " before committing.";

		for (final IMultiVersionConcreteReference reference : this.base.getReferences()) {
			reference.commit(epoch);
		}

		final StorePartitionContent content = this.content;
		if (content != null) {
			content.commit(epoch);
		}
	}

	/**
	 * @return <code>true</code> if there are no more operations to be flushed <code>false</code>
	 * otherwise
	 */
	protected boolean ensureOperationsHaveBeenFlushed() {
		final StorePartitionWorker currentWorker = worker;
		if (currentWorker == null) {
			return true;
		} else {
			return !currentWorker.forceFlushPartitionNonBlocking(null);
		}
	}

	/**
	 * Flushes all records still buffered by the transaction to the partition without waiting.
	 *
	 * @param completer the task to be completed, flush or otherwise, when all the
	 * records have been processed
	 * @return <tt>true</tt> if some operations are still pending, <tt>false</tt> otherwise.
	 */
	@Override
	public boolean flushPartitionNonBlocking(final CountedCompleter<?> completer) {
		return getOrCreateWorker().forceFlushPartitionNonBlocking(completer);
	}

	@Override
	public void flushPartitionAndAwait() {
		final StorePartitionWorker currentWorker = this.worker;
		if (currentWorker == null) {
			return;
		}

		if (currentWorker.forceFlushPartitionNonBlocking(null)) {
			final CompletionSync sync = new CompletionSync();
			currentWorker.forceFlushPartitionNonBlocking(sync);
			sync.invoke();
		}
	}

	@Override
	public void commit(final IEpoch epoch) {
		updateBase();
	}

	/**
	 * Updates [base] and declares this as the final version of [content].
	 *
	 */
	protected void updateBase() {
		this.base.setContent(this.content);
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isPartitionEmpty() {
		final IRecordSetTransaction transaction = this.content.getRecords().getTransaction();

		return transaction != null && transaction.isRecordSetStillEmptyAfterDrop();
	}

	@Override
	public void rollback() {
		if (this.mvPartition.isDropped()) {
			throw new IxdaRoRuntimeException("Unable to roll back the drop operation");
		}

		final StorePartitionContent content = this.content;
		if (content == null) {
			return;
		}

		stopWorker();

		content.rollback();

		for (final IMultiVersionConcreteReference reference : this.base.getReferences()) {
			reference.rollback();
		}
	}


	protected void stopWorker() {
		if (this.worker != null) {
			this.worker.stopCompletion();
			this.worker = null;
		}
	}

	/**
	 * Gets an existing {@link StorePartitionWorker} or creates one.
	 *
	 * @return the {@link StorePartitionWorker}.
	 */
	public StorePartitionWorker getOrCreateWorker() {
		var worker = this.worker;
		if (worker == null) {
			this.workerCreationLock.lock();
			try {
				worker = this.worker;
				if (worker == null) {
					worker = createNewWorker();
					this.worker = worker;
				}
			} finally {
				this.workerCreationLock.unlock();
			}
		}
		return worker;
	}

	/**
	 * @return the new {@link StorePartitionWorker}
	 */
	protected StorePartitionWorker createNewWorker() {
		return new StorePartitionWorker(this, this.type, getBatchSize(this.base));
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName() + " [base=");
		builder.append(this.base);
		builder.append(']');
		return builder.toString();
	}

	/**
	 * @param content
	 * 		sets the specified {@link StorePartitionContent} as content
	 */
	@SuppressWarnings("hiding")
	public void setContent(final StorePartitionContent content) {
		this.content = content;

		this.records = content.getRecords().getOrCreateTransaction();
		final IMultiVersionUniqueRecordIndex[] mvUniqueIndexes = content.getUniqueIndexes();
		final int numUniqueIndexes = mvUniqueIndexes.length;
		final IUniqueRecordIndexTransaction[] uniqueIndexes =
				new IUniqueRecordIndexTransaction[numUniqueIndexes];
		for (int i = 0; i < numUniqueIndexes; i++) {
			uniqueIndexes[i] = mvUniqueIndexes[i].getOrCreateTransaction();
		}
		this.uniqueIndexes = uniqueIndexes;
		final IMultiVersionSecondaryRecordIndex[] mvSecondaryIndexes =
				content.getSecondaryIndexes();
		final int numSecondaryIndexes = mvSecondaryIndexes.length;
		final ISecondaryRecordIndexTransaction[] secondaryIndexes =
				new ISecondaryRecordIndexTransaction[numSecondaryIndexes];
		for (int i = 0; i < numSecondaryIndexes; i++) {
			secondaryIndexes[i] = mvSecondaryIndexes[i].getOrCreateTransaction();
		}
		this.secondaryIndexes = secondaryIndexes;

		final List<IMultiVersionConcreteReference> mvConcreteRefs = this.base.getReferences();
		final int numConcreteRefs = mvConcreteRefs.size();
		final List<IConcreteReferenceTransaction> concreteReferences = new ArrayList<>(numConcreteRefs);
		for (final IMultiVersionConcreteReference mvRef : mvConcreteRefs) {
			concreteReferences.add(mvRef == null ? null : mvRef.getOrCreateTransaction());
		}
		this.concreteReferences = concreteReferences;
	}


	/**
	 * Implementation of {@link IStorePartitionUpdate} for only one insertion/update/removal
	 * operation.
	 *
	 */
	protected static class StorePartitionSingleUpdate implements IStorePartitionUpdate {

		/** Name of the store this update is in charge of. */
		protected final String storeName;

		/** ID of the partition this is in charge of. */
		protected final int partitionId;

		/** Row added, if any. */
		protected int addedRow;
		/** Row removed, if any. */
		protected int deletedRow;

		/**
		 * Constructor.
		 *
		 * @param storeName Store name
		 * @param partitionId Partition ID
		 */
		public StorePartitionSingleUpdate(final String storeName, final int partitionId) {
			this.storeName = storeName;

			this.partitionId = partitionId;

			this.addedRow = -1;
			this.deletedRow = -1;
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
		public void recordAdded(final int row) {
			assert this.addedRow == -1 : this.addedRow;
			this.addedRow = row;
		}

		@Override
		public void recordDeleted(final int row) {
			assert this.deletedRow == -1 : this.deletedRow;
			this.deletedRow = row;
		}

		@Override
		public void recordUpdated(final int deletedRow, final int addedRow) {
			assert this.addedRow == -1 : this.addedRow;
			assert this.deletedRow == -1 : this.deletedRow;

			this.addedRow = addedRow;
			this.deletedRow = deletedRow;
		}

		@Override
		public void referencedRecordUpdated(final int row) {
			throw new IllegalStateException(this.storeName);
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		public int getNbRecordsAdded() {
			return (this.addedRow != -1) && (this.deletedRow == -1) ? 1 : 0;
		}

		@Override
		public int getNbRecordsUpdated() {
			return ((this.addedRow != -1) && (this.deletedRow != -1)) ? 1 : 0;
		}

		@Override
		public int getNbRecordsDeleted() {
			return (this.addedRow == -1) && (this.deletedRow != -1) ? 1 : 0;
		}

		@Override
		public void execute(final IProcedure proc) {
			proc.recordUpdated(this.deletedRow, this.addedRow);
		}

		/**
		 * @return <code>true</code> if a record has been updated <code>false</code> otherwise.
		 */
		public boolean isRecordUpdated() {
			return ((this.addedRow != -1) && (this.deletedRow != -1));
		}

		/**
		 * @return true if the impact is empty
		 */
		public boolean isEmpty() {
			return this.addedRow == -1 && this.deletedRow == -1;
		}

		/**
		 * Clear the state.
		 */
		protected void reset() {
			this.addedRow = -1;
			this.deletedRow = -1;
		}

	}

	@SuppressWarnings("unused")
	@Generated
	public StorePartitionBase getBase() {
		return base;
	}
}
