/*
 * Builds a query plan by walking a store tree with a visitor. getPlan hands the tree and a fresh
 * PlannerVisitor to the shared visit organizer, which calls visit for each node it reaches in
 * INDIRECT direction. Each visit asks that node's queried store for a search operation built from
 * the node's children, sorted by id, and appends it to the visitor's list. After the walk, that
 * list becomes the plan in visit order. A null tree yields an empty plan, and a VisitException is
 * rethrown unchecked.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.plan.IOperation;
import com.ixdaro.database.datastore.private_.query.plan.IQueriedStore;
import com.ixdaro.database.datastore.private_.query.plan.IQueryPlan;
import com.ixdaro.database.datastore.private_.query.plan.IQueryPlanner;
import com.ixdaro.database.datastore.private_.query.plan.IQueryStoreTree;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraphVisitOrganizer;
import com.ixdaro.tech.core.internal.graph.impl.VisitException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

/** Simplest query planner on the planet. */
public class SimpleQueryPlanner implements IQueryPlanner {

  /** Unique instance of {@link SimpleQueryPlanner}. */
  public static final SimpleQueryPlanner INSTANCE = new SimpleQueryPlanner();

  /** Protected constructor. */
  protected SimpleQueryPlanner() {
    // nothing to do
  }

  /** Organizer to visit the query tree. */
  protected final DirectedGraphVisitOrganizer organizer = new DirectedGraphVisitOrganizer();

  @Override
  public IQueryPlan getPlan(final IRecordQuery query, final IQueryStoreTree queryTree) {
    try {
      if (null == queryTree) {
        // nothing was queried
        return new QueryPlan(Collections.emptyList());
      }

      // A new visitor per call keeps each plan's operation list separate, while the organizer
      // field is shared by every call on the singleton INSTANCE.
      final PlannerVisitor visitor = new PlannerVisitor(queryTree);

      // The order of the plan's operations is the order in which the organizer visits nodes for
      // this direction.
      this.organizer.accept(queryTree, visitor, IDirectedGraphVisitor.VisitDirection.INDIRECT);

      final List<IOperation> operations = visitor.getOperations();
      return new QueryPlan(operations);
    } catch (final VisitException ex) {
      // VisitException is checked, so it is wrapped to keep getPlan free of a throws clause.
      throw new IxdaRoRuntimeException(ex);
    }
  }

  /** Visitor to create the plan. */
  protected static class PlannerVisitor
      implements IDirectedGraphVisitor<ITreeStoreNode, IQueriedStore> {

    /** The tree. */
    protected final IQueryStoreTree queryTree;

    /** The operations to run. */
    @Getter protected final List<IOperation> operations;

    /**
     * Constructor.
     *
     * @param queryTree The queried tree to visit.
     */
    public PlannerVisitor(final IQueryStoreTree queryTree) {
      this.queryTree = queryTree;

      this.operations = new ArrayList<>();
    }

    /**
     * Sorting the children by id hands the search builder the same order each time, whatever order
     * getChildren returns.
     */
    @Override
    public void visit(final ITreeStoreNode node, final IQueriedStore queriedStore)
        throws VisitException {
      // create a store search on the queriedStore
      final IOperation storeOperation =
          queriedStore
              .getStoreSearchBuilder()
              .build(
                  this.queryTree.getChildren(node)
                      .stream()
                      .sorted(Comparator.comparing(ITreeStoreNode::id))
                      .toArray(ITreeStoreNode[]::new));

      // Operations accumulate in visit order and are read by getPlan only after the walk ends.
      this.operations.add(storeOperation);
    }
  }
}
