package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.query.ICompiledOperation;
import com.ixdaro.database.datastore.private_.query.impl.CompiledStoreSearch;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionOperation;
import com.ixdaro.database.datastore.private_.query.plan.IOperation;
import com.ixdaro.database.datastore.private_.query.plan.IPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.IPartitionOperation;
import com.ixdaro.database.datastore.private_.query.plan.IQueriedStore;
import com.ixdaro.database.datastore.private_.query.plan.IQueryStoreTree;
import com.ixdaro.database.datastore.private_.query.plan.IStoreRowMerge;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.tech.core.internal.util.CollectionUtil;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Concrete store search operation that compiles into an {@link CompiledStoreSearch}.
 *
 */
public class StoreSearch implements IOperation {

  /**
   * The query tree the search is working on.
   */
  protected final IQueryStoreTree tree;

  /**
   * The store node the operations are from, containing store to perform the operations on.
   */
  protected final ITreeStoreNode node;

  /**
   * Operation to compute the set of rows to determine which have an owner that is in one of the
   * branches.
   */
  protected final IStoreRowMerge rowMergeFromIncomingRef;

  /**
   * All the row merge operations (links between stores) to apply on any bitmap, however does not
   * include the {@link #rowMergeFromIncomingRef}.
   */
  protected final List<IStoreRowMerge> rowMerges;

  /**
   * Searches to perform on content bitmaps.
   */
  protected final List<IPartitionContentOperation> searches;

  /**
   * Constructor.
   *
   * @param tree The query tree the store is beeing queried from.
   * @param node The store node the operations are from, containing store to perform the operations
   * on.
   * @param rowMerges Row merging operations.
   * @param searches Store searches.
   */
  public StoreSearch(final IQueryStoreTree tree, final ITreeStoreNode node,
      final List<IStoreRowMerge> rowMerges, final List<IPartitionContentOperation> searches) {
    // we need to recognize any row merge that perform from -> to:
    IStoreRowMerge fromIncomingRef = null;
    // The assert checks that at most one row merge goes from owner to target. That merge gets
    // special handling below.
    for (final IStoreRowMerge rm : rowMerges) {
      if (rm.fromOwnerToTarget()) {
        assert fromIncomingRef == null;

        fromIncomingRef = rm;
      }
    }

    // The merge is removed from the list given by the caller, which this object keeps. As a result
    // it is not compiled or summarized twice.
    if (fromIncomingRef != null) {
      // create the row merge from these
      rowMerges.remove(fromIncomingRef);
      // A RowReferenceMerge is wrapped in BackReferenceRows. Any other owner-to-target merge is
      // used unchanged.
      if (fromIncomingRef instanceof RowReferenceMerge) {
        // row reference merges are wrapped into back reference rows
        this.rowMergeFromIncomingRef = new BackReferenceRows((RowReferenceMerge) fromIncomingRef);
      } else {
        this.rowMergeFromIncomingRef = fromIncomingRef;
      }
    } else {
      this.rowMergeFromIncomingRef = null;
    }

    this.tree = tree;
    this.node = node;
    this.rowMerges = rowMerges;
    this.searches = searches;
  }

  /**
   * Sums the costs of the searches and of the row merges still in rowMerges.
   */
  @Override
  public int getCost() {
    int cost = 0;
    for (final IPartitionContentOperation lookup : this.searches) {
      cost += lookup.getCost();
    }
    for (final IPartitionOperation merge : this.rowMerges) {
      cost += merge.getCost();
    }
    return cost;
  }

  /**
   * The owner-to-target merge is compiled first, then searches and row merges in the order
   * CollectionUtil.merge gives. Only the last compiled operation gets the limit; the others get 0.
   * With limit 100, two searches and one merge, the limits are 0, 0, 0 and 100.
   */
  @Override
  public ICompiledOperation compile(final int limit) {
    final List<ICompiledPartitionOperation> operations =
        new ArrayList<>(this.rowMerges.size() + this.searches.size() + 1);
    if (this.rowMergeFromIncomingRef != null) {
      // The owner-to-target merge only gets the limit when no other operation follows it.
      final int operationLimit =
          this.searches.isEmpty() && this.rowMerges.isEmpty() ? limit : 0;

      operations.add(this.rowMergeFromIncomingRef.compile(operationLimit));
    }

    final Iterator<IPartitionOperation> iter =
        CollectionUtil.merge(this.searches.iterator(), this.rowMerges.iterator());
    while (iter.hasNext()) {
      final IPartitionOperation o = iter.next();

      int operationLimit = 0;
      // The limit goes to the final operation only, since it produces the rows that are kept.
      if (!iter.hasNext()) {
        // last operation
        operationLimit = limit;
      }

      operations.add(o.compile(operationLimit));
    }

    final TIntList path = this.tree.createPathFromRoot(this.node);
    // The compiled search is located by the root store's name plus the path from the root to this
    // node.
    return new CompiledStoreSearch(this.tree.get(this.tree.getRoot()).getStore().getName(), path, this.node, operations);
  }

  @Override
  public String getSummary() {
    final String nl = System.lineSeparator();
    final String indent = "    ";
    final StringBuilder r = new StringBuilder();

    final IQueriedStore queriedStore = this.tree.get(this.node);
    r.append("Search on store ").append(queriedStore.getStore().getName()).append(", composed of:");
    // The summary lists operations in the same grouping as compile: the owner-to-target merge
    // first, then searches, then row merges.
    if (this.rowMergeFromIncomingRef != null) {
      r.append(nl).append(indent).append(this.rowMergeFromIncomingRef.getSummary(queriedStore));
    }
    for (final IPartitionContentOperation lookup : this.searches) {
      r.append(nl).append(indent).append(lookup.getSummary(queriedStore));
    }
    for (final IPartitionOperation merge : this.rowMerges) {
      r.append(nl).append(indent).append(merge.getSummary(queriedStore));
    }
    return r.toString();
  }

}
