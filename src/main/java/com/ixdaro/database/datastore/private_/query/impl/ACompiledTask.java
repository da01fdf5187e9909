package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledIncomingReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledOwnReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.IMatchingRowsHolder;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.pool.ThreadPoolSelectors;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.MultiCancellableCountedCompleter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Abstract class defining what is a compiled task.
 */
public abstract class ACompiledTask extends MultiCancellableCountedCompleter<Void> {

	/** UID */
	private static final long serialVersionUID = 1L;

	/** Partition containing the concerned entities */
	protected final IStorePartitionView partition;

	/** @see ITreeStoreNode */
	protected final ITreeStoreNode node;

	/**
	 * Set of matching rows for all the planned query that should be ran in
	 * order to populate the current {@link #partition} matching rows
	 */
	protected final IMatchingRowsHolder holder;

	/**
	 * Builds a task on the given partition
	 *
	 * @param partition The partition in which the task will be run
	 * @param node The current store node
	 * @param holder Hold all queries that will be run and their states through out processing
	 * @param completer The future completer. The completer allows to propagate the computation completion
	 */
	protected ACompiledTask(
			final IStorePartitionView partition,
			final ITreeStoreNode node,
			final IMatchingRowsHolder holder,
			final CancellableCountedCompleter<Void> completer) {
		super(completer, ThreadPoolSelectors.QUERY_POOL);
		// Records the partition's mixed-workload pool id as the preferred pool for completion
		// work. It reads the parameter, not the field, so this line may come before the field
		// assignments. A null partition fails here with a NullPointerException.
		this.preferredCompletionPoolId = partition.getMixedWorkloadPool().getPoolId();
		this.partition = partition;
		this.node = node;
		this.holder = holder;
	}

	/**
	 * Not doing anything by default. Called before proceeding the set of matching rows located in
	 * {@link IMatchingRowsHolder} for the given {@link ITreeStoreNode} and {@link IStorePartitionView}.
	 *
	 * @see #setMatchingRows(IBitmap)
	 */
	@Override
	protected void computeSafely() throws Throwable {
		// nothing to do
	}

	/**
	 * Proceed the set of matching rows located in {@link IMatchingRowsHolder} for the given {@link ITreeStoreNode}
	 * and {@link IStorePartitionView}
	 *
	 * @see #setMatchingRows(IBitmap)
	 */
	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		// computeSafely does nothing, so all of a task's work happens here, after the base
		// completion handling. A task that completes exceptionally never reaches this call.
		execute();
	}

	/**
	 * Sets the matching rows for this partition at the given node in the given query.
	 *
	 * @param rows The matching rows
	 */
	protected void setMatchingRows(final IBitmap rows) {
		final int partitionId = this.partition.getPartitionId();
		// Results are keyed by node and partition id. Tasks for different partitions of the same
		// node therefore write separate entries in the shared holder.
		this.holder.setMatchingRows(this.node, partitionId, rows);
	}

	/**
	 * Compute the set of matching rows located in {@link IMatchingRowsHolder} for the given {@link ITreeStoreNode}
	 * and {@link IStorePartitionView}.
	 */
	public abstract void execute();

	/**
	 * Submit the current task to the partition.
	 */
	public void submit() {
		// The partition view decides how and where this task is scheduled.
		this.partition.submitTask(this);
	}

	/**
	 * A task that proceed all {@link ICompiledPartitionContentOperation}s.
	 *
	 * <p>
	 * For a proceeded partition {@link #partition} at node {@link #node}, this task iterates through all the given
	 * operations {@link #operations} and proceed them in order to reduce the number of rows that matches
	 * the filter at this node. If one of the operations generate an empty matching rows set, then the task stop and
	 * do not proceed other operations.
	 */
	public static class CompiledPartitionSearchTask extends ACompiledTask {

		/** UID */
		private static final long serialVersionUID = 1L;

		/** The set of operations to proceed */
		protected final Collection<ICompiledPartitionContentOperation> operations;
		/** For the query that will be run, the set of parameters to use for each field of the conditions */
		protected final Map<String, Object> parameters;

		/**
		 * @param partition The partition in which the task will be run
		 * @param node The current store node
		 * @param queries Set of queries that will be run and their states through out processing
		 * @param operations The set of operations to proceed
		 * @param parameters For the given query, the set of parameters to use for each field of the conditions.
		 * @param completer The future completer. The completer allows to propagate the computation completion
		 */
		public CompiledPartitionSearchTask(
				final IStorePartitionView partition,
				final ITreeStoreNode node,
				final IMatchingRowsHolder queries,
				final Collection<ICompiledPartitionContentOperation> operations,
				final Map<String, Object> parameters,
				final CancellableCountedCompleter<Void> completer) {
			super(partition, node, queries, completer);
			this.operations = operations;
			this.parameters = parameters;
		}

		@Override
		public void execute() {
			// At least one operation is required. With assertions disabled, an empty collection
			// just stores back the rows that were read, unchanged.
			assert !this.operations.isEmpty();
			final int partitionId = this.partition.getPartitionId();
			// Starts from the rows already recorded for this node and partition. Each operation
			// then narrows them, and the output of one operation is the input of the next.
			IBitmap filter = this.holder.getMatchingRows(this.node, partitionId);

			for (final ICompiledPartitionContentOperation operation : this.operations) {
				filter = operation.search(this.partition, filter, this.parameters);

				// An empty set stops the loop, so the remaining operations and the cancellation
				// check are skipped. The empty result is still stored below.
				if (filter.isEmpty()) {
					break;
				}

				// Checked between operations so a cancelled query can stop partway through a long
				// chain instead of running it all.
				CancellationUtils.checkCurrentInterruption();
			}

			// Stored even when empty, so readers of this node and partition get an empty set
			// rather than the previous rows.
			setMatchingRows(filter);
		}

		@Override
		public String toString() {
			return "Scan " + this.partition;
		}
	}

	/**
	 * A task that proceed a {@link ICompiledOwnReferenceOperation}.
	 *
	 * <p>
	 * Given the partition {@link #partition} that is proceed, this task evaluate if for every owner records
	 * in the
	 * {@link ICompiledOwnReferenceOperation#referenceId} reference, its target records (
	 * {@link #targetPartition}) do not match the matching rows filtered by
	 * {@link IMatchingRowsHolder} when proceeding the set of operations using this
	 * partition as partition
	 * {@link ICompiledOwnReferenceOperation#filteredPartitionId}.
	 *
	 * @see ICompiledOwnReferenceOperation#proceed(IStorePartitionView, IStorePartitionView, IMatchingRowsHolder) More details
	 *      on the process
	 */
	public static class CompiledOwnReferenceTask extends ACompiledTask {

		/** UID */
		private static final long serialVersionUID = 1L;

		/** The operation to proceed */
		protected final ICompiledOwnReferenceOperation operation;

		/** Partition pointed by this partition through a reference to filter */
		protected final IStorePartitionView targetPartition;

		/**
		 * @param ownerPartition The partition in which the task will be run
		 * @param targetPartition The partition that has the filter
		 * @param node The current store node
		 * @param holder Hold all queries that will be run and their states through out processing
		 * @param operation The set of operations to proceed
		 * @param completer The future completer. The completer allows to propagate the computation completion
		 */
		public CompiledOwnReferenceTask(
				final IStorePartitionView ownerPartition,
				final IStorePartitionView targetPartition,
				final ITreeStoreNode node,
				final IMatchingRowsHolder holder,
				final ICompiledOwnReferenceOperation operation,
				final CancellableCountedCompleter<Void> completer) {
			super(ownerPartition, node, holder, completer);
			this.targetPartition = targetPartition;
			this.operation = operation;
		}

		@Override
		public void execute() {
			// The owner is this task's partition and the filter comes from the target partition.
			// The result becomes the owner's matching rows.
			final IBitmap result = this.operation.proceed(this.partition, this.targetPartition, this.holder);
			setMatchingRows(result);
		}

		@Override
		public String toString() {
			// The reference is looked up by id on the owner partition, which is why this string is
			// built from the owner side.
			return "Target-to-Owner: via ref "
					+ this.partition.getConcreteReference(this.operation.getReferenceId()).getMetadata().getName()
					+ " --> "
					+ this.partition;
		}
	}

	/**
	 * A task that proceed a {@link ICompiledIncomingReferenceOperation}.
	 *
	 * <p>
	 * Given the partition {@link #partition} that is proceed.
	 *
	 * @see ICompiledIncomingReferenceOperation#proceed(IStorePartitionView, List, List, IMatchingRowsHolder) More details
	 *      on the process
	 */
	public static class CompiledIncomingReferenceTask extends ACompiledTask {

		/** UID */
		private static final long serialVersionUID = 1L;

		/**
		 * The operation to proceed
		 */
		protected final ICompiledIncomingReferenceOperation operation;

		/**
		 * Owner partitions that has reference pointing to this one.
		 */
		protected final List<IStorePartitionView> ownerPartitions;

		/**
		 * Reference (several) from owner to fetch towards this store.
		 */
		protected final List<IConcreteReference> references;


		/**
		 * @param partition The partition in which the task will be run
		 * @param ownerPartitions The owner partitions with references pointing to this partition
		 * @param references The references from the owners towards this store
		 * @param node The current store node
		 * @param holder Hold all queries that will be run and their states through out processing
		 * @param operation The set of operations to proceed
		 * @param completer The future completer. The completer allows to propagate the computation completion
		 */
		public CompiledIncomingReferenceTask(
				final IStorePartitionView partition,
				final List<IStorePartitionView> ownerPartitions,
				final List<IConcreteReference> references,
				final ITreeStoreNode node,
				final IMatchingRowsHolder holder,
				final ICompiledIncomingReferenceOperation operation,
				final CancellableCountedCompleter<Void> completer) {
			super(partition, node, holder, completer);
			this.ownerPartitions = ownerPartitions;
			this.references = references;
			this.operation = operation;
		}

		@Override
		public void execute() {
			// All owner partitions and references go to the operation in one call, and it returns
			// a single row set for this partition.
			final IBitmap result = this.operation.proceed(
					this.partition,
					this.ownerPartitions,
					this.references,
					this.holder);
			setMatchingRows(result);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			// The heading uses the first reference's name. An empty references list makes next()
			// throw NoSuchElementException.
			sb.append("Owner-to-Target: via ref ")
					.append(this.references.iterator().next().getMetadata().getName());
			for (final IConcreteReference ref : this.references) {
				// The padding indents one line per owner store under the heading.
				sb.append(System.lineSeparator())
						.append("                           ")
						.append(ref.getMetadata().getOwnerStoreName())
						.append(" --> ")
						.append(this.partition);
			}
			return sb.toString();
		}
	}
}
