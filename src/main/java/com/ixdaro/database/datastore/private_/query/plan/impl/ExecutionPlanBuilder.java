package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.query.ICursorFactory;
import com.ixdaro.database.datastore.private_.query.impl.ACompiledTask;
import com.ixdaro.database.datastore.private_.query.impl.CompiledQuery;
import com.ixdaro.database.datastore.private_.query.impl.QueryPartitionTaskCompleter;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledIncomingReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledOwnReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.IMatchingRowsHolder;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.MultiCancellableCountedCompleter;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A class to build all {@link ACompiledTask query tasks}.
 * <p>
 * Also builds the dependencies between task completions necessary for correct synchronization between tasks and
 * between the query and the query driver.
 */
public class ExecutionPlanBuilder extends SingleThreadExecutionPlanBuilder {

	/** A completer to synchronize the query tasks. */
	protected final QueryPartitionTaskCompleter completer;

	/**
	 * A map to retrieve the last query task added for a given node and partition.
	 * <p>
	 * Used to make subsequent tasks wait for it.
	 */
	protected final Map<IPair<ITreeStoreNode, Integer>, ACompiledTask> lastOperation = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param datastore     The datastore to query.
	 * @param matchingRows  A data holder to retrieve the matching rows of different stores and ref.
	 * @param parameters    The parameters of the query.
	 * @param cursorFactory A factory for record cursors.
	 * @param completer     A completer to synchronize the query tasks.
	 * @see SingleThreadExecutionPlanBuilder
	 */
	public ExecutionPlanBuilder(final IDatastoreView datastore,
								final IMatchingRowsHolder matchingRows,
								final Map<String, Object> parameters,
								final ICursorFactory cursorFactory,
								final QueryPartitionTaskCompleter completer) {
		super(datastore, matchingRows, parameters, cursorFactory);
		this.completer = completer;
	}

	/**
	 * Returns the completer given at construction, so the query tasks built here use that
	 * completer rather than one of their own.
	 */
	@Override
	protected CancellableCountedCompleter<Void> getCompleter() {
		return this.completer;
	}

	@Override
	public void addContentTask(
			final ITreeStoreNode node,
			final IStorePartitionView targetPartition,
			final Collection<ICompiledPartitionContentOperation> contentOps) {
		// The previous task for this node and partition must be read from lastOperation before
		// addTask replaces it. In the other order, the new task would be registered as its own
		// parent.
		final ACompiledTask t = createContentTask(node, targetPartition, contentOps);

		final int partitionId = targetPartition.getPartitionId();
		// The new task waits for the previous task on the same node and partition
		setAsParent(t, this.lastOperation.get(new Pair<>(node, partitionId)));
		this.addTask(node, partitionId, t);
	}

	@Override
	public void addOwnReferenceTask(
			final ITreeStoreNode node,
			final IStorePartitionView ownerPartition,
			final IStorePartitionView targetPartition,
			final ICompiledOwnReferenceOperation refOperation) {
		// This task is chained on two keys. It waits for the last task on (fromNode, referenced
		// partition) and on (node, owner partition), then becomes the last task on both, so later
		// tasks on either key wait for it.
		final ACompiledTask t = createOwnReferenceTask(node, ownerPartition, targetPartition, refOperation);
		final int ownerPartitionId = ownerPartition.getPartitionId();
		// The referenced partition id comes from the owner partition's concrete reference, not
		// from targetPartition.
		final int refPartitionId =
				ownerPartition.getConcreteReference(refOperation.getReferenceId()).getTargetPartitionId();
		final ITreeStoreNode fromNode = refOperation.getFromNode();

		// Wait for the last task on the referenced node and partition
		setAsParent(t, this.lastOperation.get(new Pair<>(fromNode, refPartitionId)));

		// Wait for the last task on this node and owner partition
		setAsParent(t, this.lastOperation.get(new Pair<>(node, ownerPartitionId)));

		// Recorded on the referenced key so that later tasks on fromNode for that partition wait
		// for this one.
		this.lastOperation.put(new Pair<>(fromNode, refPartitionId), t);

		this.addTask(node, ownerPartitionId, t);
	}

	@Override
	public void addIncomingReferenceTask(
			final ITreeStoreNode node,
			final IStorePartitionView targetPartition,
			final Collection<IConcreteReference> refs,
			final ICompiledIncomingReferenceOperation refOperation) {
		// For each owner partition in refs, the task waits for the last task of fromNode on that
		// partition and then takes its place there.
		final ACompiledTask t = createIncomingReferenceTask(node, targetPartition, refs, refOperation);
		for (final IConcreteReference ref : refs) {
			final int ownerPartitionId = ref.getOwnerPartitionId();
			final ITreeStoreNode fromNode = refOperation.getFromNode();
			setAsParent(t, this.lastOperation.get(new Pair<>(fromNode, ownerPartitionId)));
			this.lastOperation.put(new Pair<>(fromNode, ownerPartitionId), t);
		}
		// refs must not be empty, because next() on an empty collection throws
		// NoSuchElementException. The target partition is read from the first reference only, so
		// all references are treated as sharing it.
		final int targetPartitionId = refs.iterator().next().getTargetPartitionId();
		// The wait on (node, target partition) comes after the loop, and addTask then records the
		// task under that key.
		setAsParent(t, this.lastOperation.get(new Pair<>(node, targetPartitionId)));
		this.addTask(node, targetPartitionId, t);
	}

	/**
	 * Adds a task that accepts the result of the query on the given partition.
	 *
	 * @param storePartition The base store partition on which to retrieve the result of the query and call
	 *                       the acceptor.
	 * @param acceptor       The acceptor to call with the result of the query.
	 */
	@Override
	public void addResultAcceptorTask(
			final IStorePartitionView storePartition,
			final IPartitionedResultAcceptor acceptor) {
		// Get the last task for the root node for this partition
		final ACompiledTask lastRootTask =
				this.lastOperation.get(new Pair<>(this.holder.getRoot(), storePartition.getPartitionId()));

		// The acceptor task waits for the last root task of this partition. If the partition has
		// no root task yet, the lookup is null and no dependency is added.
		final CompiledQuery.OnResultPartitionTask acceptorTask =
				new CompiledQuery.OnResultPartitionTask(this.view, this.cursorFactory,
						this.getCompleterAndIncrementPendingCount(), storePartition, this.holder, acceptor);
		setAsParent(acceptorTask, lastRootTask);
		this.tasks.add(acceptorTask);
	}

	/**
	 * Adds a task that notifies the acceptor that there is no result for the query on the given partition.
	 *
	 * @param storePartition The base store partition.
	 * @param acceptor       The acceptor to notify.
	 */
	@Override
	public void addEmptyCompletionTaskForPartition(
			final IStorePartitionView storePartition,
			final IPartitionedResultAcceptor acceptor) {
		// No parent is set, so this task does not wait for any query task.
		final CompiledQuery.EmptyCompletionTask acceptorTask =
				new CompiledQuery.EmptyCompletionTask(this.getCompleterAndIncrementPendingCount(),
						this.cursorFactory, storePartition, this.holder, acceptor);
		this.tasks.add(acceptorTask);
	}

	/**
	 * Add a new task for the node and the given partition.
	 * <p>
	 * Also update {@link #lastOperation} for this node and partition.
	 *
	 * @param currentNode The node to add the task for.
	 * @param partitionId The id of partition for which the task is made.
	 * @param task        The task to add for this node and partition.
	 */
	protected void addTask(
			final ITreeStoreNode currentNode,
			final int partitionId,
			final ACompiledTask task) {
		// Any previous entry is overwritten and only the latest task per key is kept. Tasks
		// therefore form one chain per key instead of each waiting on every earlier task.
		this.lastOperation.put(new Pair<>(currentNode, partitionId), task);
		this.tasks.add(task);
	}

	/**
	 * Registers {@code task} as parent of each non-null given child and increments its pending count, so that it
	 * waits for all of them to complete.
	 *
	 * @param task     The parent task.
	 * @param children The tasks the parent task waits for.
	 */
	protected static void setAsParent(
			final CancellableCountedCompleter<?> task,
			final MultiCancellableCountedCompleter<?>... children) {
		// Null children, such as a lookup on a key with no task yet, are skipped and add nothing
		// to the pending count. Each non-null child adds exactly one.
		for (final MultiCancellableCountedCompleter<?> child : children) {
			if (child != null) {
				child.addParent(task);
				task.addToPendingCount(1);
			}
		}
	}
}
