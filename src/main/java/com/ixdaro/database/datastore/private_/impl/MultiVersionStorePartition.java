package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IInternalRecordSetVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionContent;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.TransactionType;
import com.ixdaro.database.datastore.private_.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceFactory;
import com.ixdaro.database.datastore.private_.reference.IInternalConcreteReferenceVersion;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.chunks.internal.factory.IDiscardChunkProcedure;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.concurrency.internal.impl.FutureValue;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.stream.IntStream;

/**
 * A multi version representation of a {@link StorePartitionBase}.
 *
 * It manages
 * <ul>
 *     <li>A latest, committed version of the base</li>
 *     <li>An optional {@link IStorePartitionTransaction} on top of this latest version</li>
 * </ul>
 *
 *
 */
public class MultiVersionStorePartition
		extends ATransactionalMultiVersion<StorePartitionBase, StorePartitionTransaction, StorePartitionVersion>
		implements IMultiVersionStorePartition {
	/** The context in which this partition and its {@link #transaction} are executing */
	protected volatile IDatastoreTransactionContext transactionContext;
	/**
	 * (Optional) When set to true, an attempt to create a new transaction from this partition will
	 * <em>NOT</em> use a transaction from the parent transactional context.
	 */
	protected boolean ignoreParentTransaction = false;

	/**
	 * Creates a multi-version partition instance on a base.
	 *
	 * @param base The base
	 */
	protected MultiVersionStorePartition(final StorePartitionBase base) {
		// Until a context is supplied, this partition has no transaction context.
		super(base, null, null);
	}

	public static MultiVersionStorePartition create(
			StorePartitionBase base,
			final IDatastoreTransactionContext context) {
		MultiVersionStorePartition partition = new MultiVersionStorePartition(base);
		// With a null context, no content is allocated and no initial version is created. The
		// caller must supply both later, for example through setTransactionContext() and
		// commitNewLatest().
		if (context != null) {
			partition.initialize(context);
		}
		MetricsUtil.sendSum(
				"table.partition.created", Map.of("table.name", base.getMetadata().getName()));
		return partition;
	}

	/**
	 * The order matters: createVersion() reads the base content, so the content must be allocated
	 * before the initial version is created.
	 */
	protected void initialize(final IDatastoreTransactionContext context) {
		setTransactionContext(context);
		allocatePartitionContent();
		createAndSetInitialVersion(Epoch.INITIAL_EPOCH);
	}

	@Override
	public IDatastoreTransactionContext getTransactionContext() {
		return transactionContext;
	}

	@Override
	public void setTransactionContext(final IDatastoreTransactionContext transactionContext) {
		// The context can be set only once, and only while no transaction exists. A context set
		// during a transaction would not be visible to that transaction.
		if (getTransaction() == null && this.transactionContext == null) {
			// OK
			this.transactionContext = transactionContext;
		} else if (this.transactionContext != null) {
			// We have already set the transaction context, we cannot replace it!
			throw new IllegalStateException("Cannot replace an existing transaction context");
		} else {
			// Cannot set the context if there is already a transaction, as this context will *not* be
			// visible from the ongoing transaction
			throw new IllegalStateException("Cannot set a transaction context once the transaction started");
		}
	}

	@Override
	public void unsetTransactionContext() throws IllegalStateException {
		// Only clears the context and does not check for a pending transaction. Unsetting twice
		// throws.
		if (transactionContext != null) {
			this.transactionContext = null;
		} else {
			throw new IllegalStateException("No context is defined in " + this);
		}
	}

	/**
	 * Check if a work is in progress and stop the associated worker. To be called before the
	 * removal from the datastore otherwise we will leak this transaction.
	 */
	protected void stopWorker() {
		final StorePartitionTransaction transaction = this.getTransaction();
		if (transaction != null) {
			transaction.stopWorker();
		}
	}

	// Transactions

	@Override
	public void markInitialTransactionAsImpossible() {
		base.markInitialTransactionAsImpossible();
	}

	@Override
	public boolean isInitialTransactionPossible() {
		return base.isInitialTransactionPossible();
	}

	/** Indicates to this partition to ignore the parent transaction. */
	public void ignoreParentTransaction() {
		// The flag is one-shot: createNewTransaction() resets it, so only the next transaction
		// skips the parent.
		if (null != this.transaction) {
			// We cannot change the "ignore parent transaction" behaviour if there is already a pending
			// transaction on this partition
			throw new IllegalStateException(
					"You cannot ignore the parent transaction if there is already a pending transaction."
			);
		}
		this.ignoreParentTransaction = true;
	}

	@Override
	protected StorePartitionTransaction createNewTransaction() {
		final IStoreTransaction parentTransaction;
		// Unless the parent is ignored, a transaction context is required here to find the store's
		// transaction.
		if (this.ignoreParentTransaction) {
			parentTransaction = null;
		} else {
			// Transactions must be created from the existing store, if any
			parentTransaction = this.transactionContext.getStore(getMetadata().getId()).getOrCreateTransaction();
		}
		// Reinitialize the flag
		this.ignoreParentTransaction = false;
		return new StorePartitionTransaction(
				this,
				this.base,
				parentTransaction,
				isInitialTransactionPossible() ? TransactionType.INITIAL : TransactionType.INCREMENTAL,
				this.transactionContext);
	}

	@Override
	protected void afterTransactionPrepareCommit(StorePartitionTransaction transaction, IEpoch epoch) {
		super.afterTransactionPrepareCommit(transaction, epoch);

		// Switching to the transaction's base lets later versions and getters see the state being
		// committed.
		this.base = transaction.getBase();
	}

	// Versions

	@Override
	protected StorePartitionVersion createVersion(
			final IEpoch epoch,
			final StorePartitionTransaction transaction) {
		// The version is created from the new state if a transaction occurred, else from the base state
		final StorePartitionContent content =
				transaction != null && transaction.content != null ? transaction.content : this.base.getContent();

		// Recordset
		final IInternalRecordSetVersion records = content.getRecords().getMostRecentVersion();

		// Unique indexes
		final IMultiVersionUniqueRecordIndex[] mvUniqueIndexes = content.getUniqueIndexes();
		// Content comes from the transaction when it has its own, otherwise from the base. Index
		// versions are taken in array order, and commitNewLatest() relies on the same positions.
		final int numUniqueIndexes = mvUniqueIndexes.length;
		final IInternalUniqueRecordIndexVersion[] uniqueIndexes =
				new IInternalUniqueRecordIndexVersion[numUniqueIndexes];
		for (int i = 0; i < numUniqueIndexes; i++) {
			uniqueIndexes[i] = mvUniqueIndexes[i].getMostRecentVersion();
		}

		// Secondary indexes
		final IMultiVersionSecondaryRecordIndex[] mvSecondaryIndexes = content.getSecondaryIndexes();
		final int numSecondaryIndexes = mvSecondaryIndexes.length;
		final IInternalSecondaryRecordIndexVersion[] secondaryIndexes =
				new IInternalSecondaryRecordIndexVersion[numSecondaryIndexes];
		for (int i = 0; i < numSecondaryIndexes; i++) {
			secondaryIndexes[i] = mvSecondaryIndexes[i].getMostRecentVersion();
		}

		// Concrete references
		final List<IInternalConcreteReferenceVersion> concreteReferences =
				new ArrayList<>(getConcreteReferences().size());
		// References are read from the current base, not from the transaction content.
		for (final IMultiVersionConcreteReference mvRef : getConcreteReferences()) {
			concreteReferences.add((IInternalConcreteReferenceVersion) mvRef.getMostRecentVersion());
		}

		// Create the new version
		return new StorePartitionVersion(
				epoch,
				this.base,
				records,
				concreteReferences,
				uniqueIndexes,
				secondaryIndexes,
				content.keyIndexPosition);
	}

	@Override
	public StorePartitionBase getBase() {
		return this.base;
	}

	// Metadata

	@Override
	public IStoreMetadata getMetadata() {
		return this.base.getMetadata();
	}

	@Override
	public int getPartitionId() {
		return this.base.getPartitionId();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return this.base.getMixedWorkloadPool();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// A partition whose content was never allocated has nothing to compress.
		final IStorePartitionContent content = this.getContent();
		if (content != null) {
			return content.compress(destroyOnly);
		} else {
			return TasksPerNumaNode.empty();
		}
	}

	/**
	 * Allocates the master content of the multi version partition.
	 */
	protected void allocatePartitionContent() {
		// Content may be allocated only once per base.
		if (null != this.base.getContent()) {
			throw new IllegalStateException(
					"The content of the base must be null before being allocated: "
							+ this.getMetadata().getName());
		}
		final ForkJoinPool transactionPool = this.getMixedWorkloadPool().getTransactionPool();
		// ForkJoinTask.getPool() returns the current worker's pool, or null off pool threads. When
		// the caller is already on the transaction pool, the work runs inline instead of being
		// queued and awaited.
		if (transactionPool == ForkJoinTask.getPool()) {
			/*
			 * The current thread belong to the transaction pool so we can create the partition with this
			 * thread.
			 */
			this.getBase().doAllocatePartitionContent();
		} else {
			/* The current thread does not belong to the pool, so we execute the creation in the pool. */
			final FutureValue<IStorePartitionContent> future = new FutureValue<>();
			try {
				transactionPool
						.submit(new RecursiveAction() {
							private static final long serialVersionUID = 1L;

							@Override
							protected void compute() {
								try {
									future.setValue(MultiVersionStorePartition.this.getBase().doAllocatePartitionContent());
								} catch (final Exception e) {
									// The exception is handed to the future so the waiting caller
									// gets an ExecutionException. It is rethrown so the task also
									// completes exceptionally.
									future.setException(e);
									throw e;
								}
							}
						});
				/* Wait for the creation to be done. */
				future.get();
			} catch (final ExecutionException | InterruptedException e) {
				// Both a failed allocation and an interrupted wait surface as one runtime
				// exception naming the partition and the store.
				throw new IxdaRoRuntimeException(
						"Could not allocate partition content for partition"
								+ " "
								+ this.getPartitionId()
								+ " of store "
								+ this.getMetadata().getName()
								+ ".",
						e);
			}
		}
	}

	/**
	 * Creates a multi version concrete reference.
	 *
	 * @param factory Factory to create the reference.
	 * @param ownerMetadata Metadata of the owner store.
	 * @param ownerPartitionId Id of the owner partition.
	 * @param epoch Epoch to use.
	 * @return The created multi version concrete reference.
	 */
	public static IMultiVersionConcreteReference createConcreteReference(
			final IConcreteReferenceFactory factory,
			final IStoreMetadata ownerMetadata,
			final int ownerPartitionId,
			final IEpoch epoch) {
		// The target partition follows from the owner's partitioning and the reference's field
		// mapping. For example, owner partition 3 may map to target partition 1.
		final int targetPartitionId = getTargetPartitionId(factory.getMetadata(), ownerMetadata, ownerPartitionId);
		return factory.create(ownerMetadata, ownerPartitionId, targetPartitionId, epoch);
	}

	/**
	 * Returns the target partition ID for a given owner partition. This is based on the concrete
	 * reference partition mapping, and on the owner partitioning.
	 *
	 * @param referenceMetadata Reference metadata.
	 * @param ownerMetadata Owner store metadata.
	 * @param ownerPartitionId Owner partition ID.
	 * @return The partition ID in the referenced store.
	 */
	public static int getTargetPartitionId(
			final IReferenceMetadata referenceMetadata,
			final IStoreMetadata ownerMetadata,
			final int ownerPartitionId) {
		final IPartitioning partitioning = ownerMetadata.getPartitioning();
		final IStoreMetadata targetMetadata = referenceMetadata.getTargetStoreMetadata();
		final IPartitioning refPartitioning = targetMetadata.getPartitioning();
		return refPartitioning.getPartitionId(
				partitioning,
				createFieldIndexMapping(referenceMetadata),
				ownerPartitionId);
	}

	/**
	 * Creates the field index mapping for the partition ID computation of a concrete reference
	 * partition.
	 *
	 * @param ref The reference for which the field mapping is to be created.
	 * @return The field index mapping.
	 */
	protected static TIntIntMap createFieldIndexMapping(final IReferenceMetadata ref) {
		// Pairs the owner field positions with the target field positions of the reference.
		return new QIntIntHashMap(ref.getOwnerFieldPositions(), ref.getTargetFieldPositions());
	}

	// Destroy

	@Override
	public Runnable destroy() {
		final List<Runnable> toDestroy = new ArrayList<>();
		// The content and every reference give back destroy actions. They are merged into one
		// Runnable for the caller to run.
		if (this.base.getContent() != null) {
			toDestroy.add(this.base.getContent().destroy());
		}
		for (final IMultiVersionConcreteReference concreteReference : this.getConcreteReferences()) {
			toDestroy.add(concreteReference.destroy());
		}
		return ActiveCollector.merge(toDestroy);
	}

	/**
	 * Drops the partition from the store.
	 */
	@Override
	public void drop() {
		// First, let's close the partition for business, so that it won't accept more work
		final StorePartitionTransaction t = this.transaction;
		// The worker is stopped before the base is dropped, so the partition takes no more work.
		if (null != t) {
			t.stopWorker();
			this.transaction = null;
		}
		this.base.drop();
		// Clearing latest, together with the null transaction, makes isDropped() return true.
		this.setLatest(null);
		MetricsUtil.sendSum(
				"table.partition.dropped", Map.of("table.name", this.base.getMetadata().getName()));
	}

	/**
	 * Checks whether the partition was dropped from the store.
	 *
	 * @return true if the partition was dropped from the store.
	 */
	protected boolean isDropped() {
		return this.latest == null && this.transaction == null;
	}

	@Override
	public IStorePartitionContent getContent() {
		return this.base.getContent();
	}

	/**
	 * Return the list of concrete references multi versions.
	 *
	 * @return the list of concrete references.
	 */
	@Override
	public List<IMultiVersionConcreteReference> getConcreteReferences() {
		return this.base.getReferences();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ " partition id='"
				+ this.getPartitionId()
				+ "' of "
				+ this.getMetadata().getName()
				+ " hashcode= @"
				+ this.hashCode();
	}

	/**
	 * The base is replaced first because getContent() reads it. Each component then commits the
	 * version's component at the same index.
	 */
	public void commitNewLatest(final IStorePartitionVersion version) {
		final StorePartitionVersion latestVersion = (StorePartitionVersion) version;

		this.base = latestVersion.getBase();
		setLatest(latestVersion);

		final IStorePartitionContent content = this.getContent();
		content.getRecords().commitNewLatest(latestVersion.getRecords());

		StreamUtil
				.ofIndexes(content.getUniqueIndexes())
				.forEach(i -> content.getUniqueIndexes()[i].commitNewLatest(latestVersion.getUniqueIndexes()[i]));

		StreamUtil
				.ofIndexes(content.getSecondaryIndexes())
				.forEach(i -> content.getSecondaryIndexes()[i].commitNewLatest(latestVersion.getSecondaryIndexes()[i]));

		// Iterates over the new base's references, using the version's reference count as the
		// bound.
		IntStream
				.range(0, version.getReferenceCount())
				.forEach(
						i -> this.base.getReferences().get(i)
								.commitNewLatest(latestVersion.getConcreteReference(i)));
	}

	/**
	 * Procedure for physically discarding the chunks, i.e. calling the appropriate handlers for the
	 * datastructures.
	 */
	protected static class DiscardChunkProcedure implements IDiscardChunkProcedure {
		protected final List<? extends IDiscardableChunkComponent> components;

		/**
		 * Constructor.
		 *
		 * @param components The list of components of the store that might retain the discarded chunks.
		 */
		public DiscardChunkProcedure(final List<? extends IDiscardableChunkComponent> components) {
			this.components = components;
		}

		@Override
		public Runnable onChunkDiscarded(final int chunkId) {
			final List<Runnable> toDestroy = new ArrayList<>();
			// Every component is asked, because any of them may still hold the chunk.
			for (final IDiscardableChunkComponent comp : this.components) {
				toDestroy.add(comp.discardChunk(chunkId));
			}
			return ActiveCollector.merge(toDestroy);
		}
	}
}
