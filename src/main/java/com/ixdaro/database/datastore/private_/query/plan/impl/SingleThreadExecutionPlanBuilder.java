package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.query.ICursorFactory;
import com.ixdaro.database.datastore.private_.query.impl.ACompiledTask;
import com.ixdaro.database.datastore.private_.query.impl.CompiledQuery;
import com.ixdaro.database.datastore.private_.query.plan.ExecutionPlan;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledIncomingReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledOwnReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.IExecutionPlanBuilder;
import com.ixdaro.database.datastore.private_.query.plan.IMatchingRowsHolder;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Single thread implementation of {@link IExecutionPlanBuilder}. */
public class SingleThreadExecutionPlanBuilder implements IExecutionPlanBuilder {

  protected final IDatastoreView view;
  protected final IMatchingRowsHolder holder;
  protected final ICursorFactory cursorFactory;
  protected final Map<String, Object> parameters;
  /**
   * Tasks are kept in the order they were added, and build hands this same list to the plan.
   */
  protected final List<ACompiledTask> tasks;

  /**
   * Constructor.
   *
   * @param view An object used to access any data from the datastore, without touching to a {@link
   *     IStorePartitionView}.
   * @param holder Matching row holder for tuples.
   * @param parameters Compiled query parameters to put in context.
   * @param cursorFactory A factory to create query cursors.
   */
  public SingleThreadExecutionPlanBuilder(
      final IDatastoreView view,
      final IMatchingRowsHolder holder,
      final Map<String, Object> parameters,
      final ICursorFactory cursorFactory) {
    this.view = view;
    this.holder = holder;
    this.parameters = parameters;
    this.cursorFactory = cursorFactory;
    this.tasks = new ArrayList<>();
  }

  /**
   * Returns the query {@link CancellableCountedCompleter}, if it exists.
   *
   * <p>By default, queries don't have any completer. Multi-threaded queries that get cancelled
   * should have one.
   *
   * @return the query completer or {@code null} if the query cannot be cancelled
   */
  protected CancellableCountedCompleter<Void> getCompleter() {
    // Always null in this class, so the tasks it creates carry no completer and cannot be
    // cancelled. Subclasses that support cancellation override this.
    return null;
  }

  /**
   * Returns the query {@link CancellableCountedCompleter} after incrementing its pending count.
   *
   * @return the query completer or {@code null} if the query cannot be cancelled
   */
  protected CancellableCountedCompleter<Void> getCompleterAndIncrementPendingCount() {
    // Each task that gets a completer adds one to its pending count. Each create method calls this
    // exactly once per task, so the completer waits for every task it was handed. Calling it
    // without creating a task would leave the count too high.
    final CancellableCountedCompleter<Void> c = getCompleter();
    if (c != null) {
      c.addToPendingCount(1);
    }
    return c;
  }

  @Override
  public void addEmptyContentTask(final ITreeStoreNode node, final int basePartitionId) {
    // No task is queued. The holder gets an empty bitmap for this node and partition right away,
    // so tasks that read it later see no matching rows.
    holder.setMatchingRows(node, basePartitionId, ResultMerger.createEmptyBitmap());
  }

  @Override
  public void addContentTask(
      final ITreeStoreNode node,
      final IStorePartitionView targetPartition,
      final Collection<ICompiledPartitionContentOperation> contentOps) {
    // Creation goes through an overridable method so subclasses can change the task type without
    // changing how tasks are queued.
    tasks.add(createContentTask(node, targetPartition, contentOps));
  }

  /**
   * Creates a new compiled search task.
   *
   * @param node Store node containing the content operations to perform.
   * @param targetPartition Target partition of the operations.
   * @param contentOps Content operations to perform on the store node.
   * @return a new search task.
   */
  protected ACompiledTask createContentTask(
      final ITreeStoreNode node,
      final IStorePartitionView targetPartition,
      final Collection<ICompiledPartitionContentOperation> contentOps) {
    return new ACompiledTask.CompiledPartitionSearchTask(
        targetPartition,
        node,
        this.holder,
        contentOps,
        this.parameters,
        getCompleterAndIncrementPendingCount());
  }

  @Override
  public void addOwnReferenceTask(
      final ITreeStoreNode node,
      final IStorePartitionView ownerPartition,
      final IStorePartitionView targetPartition,
      final ICompiledOwnReferenceOperation operation) {
    // The completer's pending count is incremented while the task is created, before it is queued.
    tasks.add(createOwnReferenceTask(node, ownerPartition, targetPartition, operation));
  }

  /**
   * Creates a compiled own reference task.
   *
   * @param node Store node containing the operation to perform.
   * @param ownerPartition Search operations will be done from the owner partition.
   * @param targetPartition Results of the operation will be stored in the target partition.
   * @param operation Operation to perform on the store node.
   * @return a new own reference task.
   */
  protected ACompiledTask createOwnReferenceTask(
      final ITreeStoreNode node,
      final IStorePartitionView ownerPartition,
      final IStorePartitionView targetPartition,
      final ICompiledOwnReferenceOperation operation) {
    return new ACompiledTask.CompiledOwnReferenceTask(
        ownerPartition,
        targetPartition,
        node,
        this.holder,
        operation,
        getCompleterAndIncrementPendingCount());
  }

  @Override
  public void addIncomingReferenceTask(
      final ITreeStoreNode node,
      final IStorePartitionView partition,
      final Collection<IConcreteReference> refs,
      final ICompiledIncomingReferenceOperation operation) {
    // Owner partitions are looked up one per reference, in reference order, so the owner list and
    // the copied reference list given to the task match by index.
    tasks.add(createIncomingReferenceTask(node, partition, refs, operation));
  }

  /**
   * Creates a task for incoming reference operations.
   *
   * @param node Store node containing all incoming reference change operations.
   * @param targetPartition Operations will be realized on this partition.
   * @param refs References partition to perform the operations from.
   * @param operation Compiled incoming reference operation.
   * @return a new incoming reference task.
   */
  protected ACompiledTask createIncomingReferenceTask(
      final ITreeStoreNode node,
      final IStorePartitionView targetPartition,
      final Collection<IConcreteReference> refs,
      final ICompiledIncomingReferenceOperation operation) {
    // merge on the partition owner
    final List<IStorePartitionView> ownerPartitions =
        refs.stream()
            .map(
                ref ->
                    view.getPartition(
                        ref.getMetadata().getOwnerStoreName(), ref.getOwnerPartitionId()))
            .collect(Collectors.toList());

    // materialize the refs into a list
    return new ACompiledTask.CompiledIncomingReferenceTask(
        targetPartition,
        ownerPartitions,
        new ArrayList<>(refs),
        node,
        this.holder,
        operation,
        getCompleterAndIncrementPendingCount());
  }

  @Override
  public void addResultAcceptorTask(
      final IStorePartitionView basePartition, final IPartitionedResultAcceptor acceptor) {
    // Unlike the other tasks, this one is built without a completer and does not change the
    // pending count.
    tasks.add(
        new CompiledQuery.OnResultPartitionTask(
            this.view, this.cursorFactory, null, basePartition, this.holder, acceptor));
  }

  /**
   * No task is queued, so this builder gives the acceptor nothing for a partition with no results.
   */
  @Override
  public void addEmptyCompletionTaskForPartition(
      final IStorePartitionView basePartition, final IPartitionedResultAcceptor acceptor) {
    // nothing to do
  }

  @Override
  public ExecutionPlan build() {
    // The plan runs the tasks in the order they were added.
    return new ExecutionPlan(this.tasks);
  }
}
