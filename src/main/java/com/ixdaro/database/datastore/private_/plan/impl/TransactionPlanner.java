package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.internal.plan.operations.impl.PublishInitialOperation;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.TransactionType;
import com.ixdaro.database.datastore.private_.plan.ITransactionOperation;
import com.ixdaro.database.datastore.private_.plan.operations.impl.DropEmptyPartitionsOperation;
import com.ixdaro.database.datastore.private_.plan.operations.impl.FlushUpdateWhereOperation;
import com.ixdaro.database.datastore.private_.plan.operations.impl.IncrementalSubmitUpdateWhereTriggersOperation;
import com.ixdaro.database.datastore.private_.plan.operations.impl.InitialSubmitUpdateWhereTriggersOperation;
import com.ixdaro.database.datastore.private_.plan.operations.impl.ParallelTransactionOperations;
import com.ixdaro.database.datastore.private_.plan.operations.impl.PublishIncrementalOperation;
import com.ixdaro.database.datastore.private_.plan.operations.impl.UpdateIncomingReferencesOperation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.core.internal.graph.impl.ASequentialDirectedGraphVisitor;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraphVisitOrganizer;
import com.ixdaro.tech.core.internal.graph.impl.VisitException;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;

/**
 * Creates a specific implementation of {@link ATransactionOperation transaction operations}.
 *
 * This planning is independent of the transaction. It can be done once for all
 * transactions.
 */
@AllArgsConstructor
public class TransactionPlanner {

  private static final Logger LOGGER = Logger.getLogger(TransactionPlanner.class.getName());

  /** All the store of the datastore organized by reference dependencies. */
  private final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph;

  /** Main visitor. */
  final DirectedGraphVisitOrganizer visitor = new DirectedGraphVisitOrganizer();

  /**
   * Creates the executor of the plan for all incoming transactions.
   *
   * @param continuousViewList list of the views in the datastore that will be triggered incrementally
   * @return executor
   */
  public final TransactionImpactPlanExecutor createImpactPlanExecutor(
      Collection<? extends IContinuousCompositeSelection> continuousViewList) {

      // Both plans are built eagerly from the same view list, so the store graph is visited three
      // times per plan and the executor gets two independent operation lists.
      return new TransactionImpactPlanExecutor(
              createInitialPlan(continuousViewList),
              createIncrementalPlan(continuousViewList)
      );
  }

  /**
   * The list order is the plan order: empty partitions are dropped first, then each trigger runs
   * followed by its store flush, and publishing to the views comes last as a single step.
   */
  private List<ITransactionOperation> createInitialPlan(Collection<? extends IContinuousCompositeSelection> continuousViewList) {
    List<ITransactionOperation> operations = new LinkedList<>();
    operations.addAll(createDropEmptyPartitionOperations());
    operations.addAll(createInitialUpdateWhereTriggersOperations());
    operations.addAll(createInitialTransactionSendToViewsOperations(continuousViewList));
    return operations;
  }

  /**
   * Same three-step shape as the initial plan, except the middle step also updates incoming
   * references for every store.
   */
  private List<ITransactionOperation> createIncrementalPlan(Collection<? extends IContinuousCompositeSelection> continuousViewList) {
    List<ITransactionOperation> operations = new LinkedList<>();
    operations.addAll(createDropEmptyPartitionOperations());
    operations.addAll(createIncrementalUpdateWhereTriggersAndIncomingRefsOperations());
    operations.addAll(createContinuousSelectionSendingOperations(continuousViewList));
    return operations;
  }

  /**
   * Creates a {@link ATransactionOperation} for each
   * {@link IUpdateWhereInfo trigger update where function} registered on
   * a trigger store in the schema. This is for the initial transaction.
   *
   * The visit is performed indirectly, from the {@link IMultiVersionStore}
   * that provides trigger to the store being triggered.
   *
   * @return a list of {@link ATransactionOperation} for each trigger store of the schema.
   */
  private List<ITransactionOperation> createInitialUpdateWhereTriggersOperations() {
    final List<ITransactionOperation> operations = new LinkedList<>();

    try {
      // The visit callback appends to a plain LinkedList without locking, so the visitor must call
      // visit sequentially. INDIRECT goes from the store providing the trigger to the store being
      // triggered.
      this.visitor.accept(
          this.storeGraph,
          new ASequentialDirectedGraphVisitor<String, IMultiVersionStore>() {

            @Override
            public void visit(final String key, final IMultiVersionStore store) {

              final Collection<IUpdateWhereInfo> executionInfoList =
                  store.getRegisteredTriggeredCommitTimeUpdateWhereInfos();
              for (IUpdateWhereInfo triggeredUpdateWhereInfo : executionInfoList) {

                // Execute the update where triggers
                operations.add(new InitialSubmitUpdateWhereTriggersOperation(
                    store, triggeredUpdateWhereInfo));

                // Each trigger is followed by a flush of the same store. For example, two triggers
                // on one store give four operations: submit, flush, submit, flush.
                operations.add(new FlushUpdateWhereOperation(store, TransactionType.INITIAL));
              }
            }
          },
          IDirectedGraphVisitor.VisitDirection.INDIRECT);

    } catch (VisitException e) {
      // A visit failure is rethrown unchecked, so planning fails instead of returning a partial
      // plan.
      throw new IxdaRoRuntimeException("An error occurred while creating transaction plan.", e);
    }

    return operations;
  }

  private List<ITransactionOperation> createInitialTransactionSendToViewsOperations(Collection<? extends IContinuousCompositeSelection> views) {
    final Collection<ITransactionOperation> operations = new LinkedList<>();

    for (IContinuousCompositeSelection view : views) {

      // Selection ids run from 0 to getSelectionCount() - 1, and each one is bound to its base
      // store, looked up by name in the graph. For example, two views with 3 and 2 selections give
      // 5 publish operations.
      for (int id = 0; id < view.getSelectionCount(); id++) {
        final IMultiVersionStore baseStore = this.storeGraph.get(view.getSelection(id).getBaseStore());
        operations.add(new PublishInitialOperation(baseStore, view, id, view.getRecordFormat(id)));
      }
    }

    // Even with no views, one empty parallel operation is returned, so the plan always has exactly
    // one publish step.
    return Collections.singletonList(new ParallelTransactionOperations("init-publish", operations));
  }
  /**
   * Creates a {@link ATransactionOperation} for each
   * {@link IUpdateWhereInfo trigger update where function} registered on
   * a trigger store in the schema.
   *
   * The visit is performed indirectly, from the {@link IMultiVersionStore}
   * that provides trigger to the store being triggered.
   *
   * @return a list of {@link ATransactionOperation} for each trigger store of the schema.
   */
  private List<ITransactionOperation> createIncrementalUpdateWhereTriggersAndIncomingRefsOperations() {
    final List<ITransactionOperation> operations = new LinkedList<>();

    try {
      this.visitor.accept(
          this.storeGraph,
          new ASequentialDirectedGraphVisitor<String, IMultiVersionStore>() {

            @Override
            public void visit(final String key, final IMultiVersionStore store) {

              // Every store gets an incoming-reference update after its own triggers and flushes,
              // even when no trigger is registered. For example, two triggers give submit, flush,
              // submit, flush, then the reference update.
              final Collection<IUpdateWhereInfo> executionInfoList =
                  store.getRegisteredTriggeredCommitTimeUpdateWhereInfos();
              for (IUpdateWhereInfo triggeredUpdateWhereInfo : executionInfoList) {

                // Execute the update where triggers
                operations.add(new IncrementalSubmitUpdateWhereTriggersOperation(
                    store, triggeredUpdateWhereInfo));

                operations.add(new FlushUpdateWhereOperation(store, TransactionType.INCREMENTAL));
              }

              // Update incoming references
              operations.add(
                  new UpdateIncomingReferencesOperation(
                      TransactionPlanner.this.storeGraph,
                      store));
            }
          },
          IDirectedGraphVisitor.VisitDirection.INDIRECT);

    } catch (VisitException e) {
      throw new IxdaRoRuntimeException("An error occurred while creating transaction plan.", e);
    }

    return operations;
  }

  /**
   * Creates a list of {@link DropEmptyPartitionsOperation} to physically drop empty
   * partitions that were marked for deletion.
   *
   * @return list of {@link ATransactionOperation} to drop empty partitions
   * (at most one operation per store, for the stores partitioned by value)
   */
  private List<ITransactionOperation> createDropEmptyPartitionOperations() {
    final List<ITransactionOperation> operations = new LinkedList<>();

    try {
      this.visitor.accept(
              this.storeGraph,
              new ASequentialDirectedGraphVisitor<String, IMultiVersionStore>() {

                @Override
                public void visit(final String key, final IMultiVersionStore store) {

                  // A store with no value-partitioned field gets no drop operation, which gives at
                  // most one drop operation per store.
                  if (containValuePartitioning(store.getMetadata().getPartitioning()))
                  {
                    operations.add(new DropEmptyPartitionsOperation(store));
                  }
                }
              },
              IDirectedGraphVisitor.VisitDirection.DIRECT);

    } catch (VisitException e) {
      throw new IxdaRoRuntimeException("An error occurred while creating transaction plan.", e);
    }

    return operations;
  }

  private boolean containValuePartitioning(IPartitioning partitioning) {
    // Stops at the first value-partitioned field; an empty field list returns false.
    for (int field : partitioning.getPartitioningFields()) {
      if (partitioning.isPartitionedByValue(field)) {
        return true;
      }
    }
    return false;
  }

  private Collection<ITransactionOperation> createContinuousSelectionSendingOperations(Collection<? extends IContinuousCompositeSelection> selections) {
    final Collection<ITransactionOperation> operations = new LinkedList<>();

    for (IContinuousCompositeSelection selection : selections) {
      for (int id = 0; id < selection.getSelectionCount(); id++) {
        final IMultiVersionStore baseStore = this.storeGraph.get(selection.getSelection(id).getBaseStore());
        try
        {
          // The constructor may reject a selection with IllegalArgumentException. Here that only
          // skips the selection with a warning, whereas the initial plan has no such guard and the
          // same error propagates.
          operations.add(new PublishIncrementalOperation(baseStore, selection, id, selection.getRecordFormat(id)));
        }
        catch (IllegalArgumentException e)
        {
          LOGGER.log(Level.WARNING, e, () -> "View " + selection + " will not receive records, its configuration is incorrect");
        }
      }
    }

    return Collections.singletonList(new ParallelTransactionOperations("incr-publish", operations));
  }

}
