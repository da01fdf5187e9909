package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.IStorePartitionContent;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceFactory;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelThreadPool;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.mvcc.internal.IDroppableComponent;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

/**
 * Store partition binder.
 *
 * <p>This implementation binds a partition to a {@link StoreInternals buffered store}.
 *
 */
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
@Getter
public class StorePartitionBase implements IDroppableComponent {

	/** The {@link StoreInternals buffered store} in which the partition is managed. */
	StoreInternals storeInternals;
	/**
	 * The {@link IStoreMetadata metadata} of the store, repeated here for convenience.
	 */
	IStoreMetadata metadata;

	/**
	 * The identifier of the partition, repeated here for convenience.
	 */
	int partitionId;

	/**
	 * Content of the partition.
	 */
	@NonFinal
	@Setter(AccessLevel.PROTECTED)
	StorePartitionContent content;

	/**
	 * The references where the partition is the origin side.
	 */
	List<IMultiVersionConcreteReference> references;

	/**
	 * The {@link IMixedWorkloadPool} to use.
	 */
	IMixedWorkloadPool mixedWorkloadPool;
	/** <code>true</code> if the initial transaction with data is still possible. */
	@NonFinal
	volatile boolean isInitialTransactionPossible;

	/**
	 * Full constructor.
	 *
	 * @param metadata {@link IStoreMetadata}
	 * @param storeInternals {@link StoreInternals}
	 * @param partitionId the id of the binded partition
	 * @param content {@link StorePartitionContent}
	 * @param references the references where the partition is the origin side
	 * @param isInitialTransactionPossible whether the initial transaction is still possible and
	 * 		the partition content hence not fully materialized
	 */
	public StorePartitionBase(
			final IStoreMetadata metadata,
			final StoreInternals storeInternals,
			final int partitionId,
			final StorePartitionContent content,
			final List<IMultiVersionConcreteReference> references,
			final boolean isInitialTransactionPossible,
			final IMixedWorkloadPool mixedWorkloadPool) {
		this.metadata = metadata;
		this.storeInternals = storeInternals;
		this.partitionId = partitionId;
		this.content = content;
		this.references = references;
		this.isInitialTransactionPossible = isInitialTransactionPossible;
		this.mixedWorkloadPool = mixedWorkloadPool;
	}

	/**
	 * Constructs an empty {@link StorePartitionBase}.
	 *
	 * @param metadata {@link IStoreMetadata}
	 * @param storeInternals {@link StoreInternals}
	 * @param partitionId the id of the binded partition
	 * @param isInitialPossible whether the initial transaction is still possible and the partition
	 * 		content hence not fully materialized
	 */
	public StorePartitionBase(
			final IStoreMetadata metadata,
			final StoreInternals storeInternals,
			final int partitionId,
			final boolean isInitialPossible,
			final IMixedWorkloadPool mixedWorkloadPool) {
		// The content stays null until doAllocatePartitionContent runs. setReference writes by
		// position with List.set, so this list must already hold one slot per reference metadata
		// entry.
		this(
				metadata,
				storeInternals,
				partitionId,
				null,
				ListUtil.createList(metadata.getReferencesMetadata().size()),
				isInitialPossible,
				mixedWorkloadPool);
	}

	/**
	 * Builds a {@link IStorePartitionContent} from this base. Can be extended to provide a specific
	 * implementation.
	 *
	 * @return {@link StorePartitionContent}
	 */
	protected IStorePartitionContent doAllocatePartitionContent() {
		// Order matters: configureDiscardProcedure reads this.content and copies this.references,
		// so the content must be assigned and the references materialized before it runs.
		// Otherwise the discard list would miss or hold stale references.
		this.content = createStoreContent();
		materializeOutgoingReferences();
		configureDiscardProcedure();
		return this.content;
	}

	/**
	 * Builds one reference per factory of the store, all at the initial epoch. Each one lands at
	 * the slot given by its name's position in the metadata and replaces whatever was there.
	 */
	protected void materializeOutgoingReferences() {
		// Creates the references where this partition is the origin side.
		for (int i = 0; i < this.storeInternals.getReferenceCount(); i++) {
			final IConcreteReferenceFactory refFactory = this.storeInternals.getReferenceFactory(i);
			final IMultiVersionConcreteReference concreteRef =
					MultiVersionStorePartition.createConcreteReference(
							refFactory, getMetadata(), getPartitionId(), Epoch.INITIAL_EPOCH);
			setReference(concreteRef);
		}
	}

	/**
	 * Takes a snapshot of the references and of the secondary indexes that are discardable.
	 * References set afterwards through setReference are not seen by the procedure installed here.
	 */
	private void configureDiscardProcedure() {
		final List<IDiscardableChunkComponent> discardableChunkComponents =
				new ArrayList<>(this.references);
		for (final IMultiVersionSecondaryRecordIndex idx : this.content.getSecondaryIndexes()) {
			if (idx instanceof IDiscardableChunkComponent) {
				discardableChunkComponents.add((IDiscardableChunkComponent) idx);
			}
		}
		this.content
				.getRecords()
				.setDiscardProcedure(new MultiVersionStorePartition.DiscardChunkProcedure(discardableChunkComponents));
	}

	/**
	 * Every factory is called with this partition id. This method only builds the content and does
	 * not assign this.content.
	 */
	protected StorePartitionContent createStoreContent() {
		final IMultiVersionUniqueRecordIndex[] uniqueIndexes =
				this.storeInternals.getUniqueIndexesFactory().create(this.partitionId);
		final IMultiVersionSecondaryRecordIndex[] secondaryIndexes =
				this.storeInternals.getSecondaryIndexesFactory().create(this.partitionId);

		return new StorePartitionContent(
				this.storeInternals.getRecordSetFactory().create(this.partitionId),
				uniqueIndexes,
				secondaryIndexes,
				this.storeInternals.getKeyIndexPosition());
	}

	/**
	 * Mark as impossible for the initial transaction to be applied.
	 */
	public void markInitialTransactionAsImpossible() {
		// One-way switch: no method sets the flag back to true. It is volatile so readers on other
		// threads see the change.
		this.isInitialTransactionPossible = false;
	}

	/**
	 * Returns whether the initial transaction is still possible.
	 *
	 * @return whether the initial transaction is still possible
	 */
	public boolean isInitialTransactionPossible() {
		return this.isInitialTransactionPossible;
	}

	/**
	 * Returns the {@link IMultiVersionConcreteReference} for a named reference from the partition.
	 *
	 * @param referenceName the name of the reference
	 * @return the multi-version reference of the partition
	 */
	public IMultiVersionConcreteReference getReference(final String referenceName) {
		final int pos = this.metadata.getReferencePosition(referenceName);
		return this.references.get(pos);
	}

	protected void setReference(final IMultiVersionConcreteReference mvRef) {
		// The slot is chosen from the reference's own name, so two references with the same name
		// overwrite each other.
		final int pos = this.metadata.getReferencePosition(mvRef.getMetadata().getName());
		this.references.set(pos, mvRef);
	}

	public void drop() {
		// References are dropped before the content they point from.
		for (final IMultiVersionConcreteReference ref : this.references) {
			ref.drop();
		}
		this.content.drop();
	}

	/**
	 * Submits task to the query pool.
	 *
	 * @param task the task to submit.
	 */
	protected void submitTask(final ForkJoinTask<?> task) {
		// Runs the task on the query pool of the mixed workload pool, not on the caller's pool.
		VallarelThreadPool.submitOrFork(this.mixedWorkloadPool.getQueryPool(), task);
	}

	@Override
	public String toString() {
		// The hash code tells apart two bases of the same partition id and store.
		return "Base of Partition '" + this.partitionId + "' of " + this.metadata.getName() + " @" + hashCode();
	}

}
