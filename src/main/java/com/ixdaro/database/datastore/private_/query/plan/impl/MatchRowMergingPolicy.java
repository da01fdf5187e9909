package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.query.plan.IQueryStoreTree;
import com.ixdaro.database.datastore.private_.query.plan.IRowMergingPolicy;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.tech.core.internal.graph.ITree;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of a {@link IRowMergingPolicy} for finding matching rows results.
 * <p>
 * It retrieves the already processed nodes which should have their rows updated after a node was updated.
 */
public class MatchRowMergingPolicy implements IRowMergingPolicy {

	@Override
	public List<ITreeStoreNode> getNodesToMergeWith(
			final IQueryStoreTree tree,
			final ITreeStoreNode lastUpdated,
			Collection<ITreeStoreNode> updated,
			Collection<ITreeStoreNode> alreadyProcessed) {
		return updateFlow(tree, lastUpdated, updated, alreadyProcessed);
	}

	/**
	 * Generic method used to compute the nodes of a tree that need to be updated from a flow coming from a given
	 * source node.
	 *
	 * @param tree             The tree in which the nodes are situated.
	 * @param lastUpdated      The last updated node that is the source of updates.
	 * @param updated          The current set of already updated nodes by the flow.
	 * @param alreadyProcessed The nodes already processed (updated but not necessarily through this flow).
	 * @param <K>              The type of nodes for the described tree.
	 * @return The nodes to update from the update flow starting at the given node.
	 */
	protected static final <K> List<K> updateFlow(final ITree<K, ?, ?> tree,
												  final K lastUpdated,
												  final Collection<K> updated,
												  final Collection<K> alreadyProcessed) {
		// The result lists the parent first, then children in the order the tree returns them.
		final List<K> toUpdate = new LinkedList<>();

		// The parent is updated only if already processed but not already updated by the flow.
		final K parent = tree.getParent(lastUpdated);
		// The root has no parent, so only its children can be returned.
		if (parent != null && alreadyProcessed.contains(parent) && !updated.contains(parent)) {
			toUpdate.add(parent);
		}

		for (final K child : tree.getChildren(lastUpdated)) {
			// A child qualifies only when it is already processed, not yet updated by this flow,
			// and has at least one unprocessed descendant. A processed child whose whole subtree
			// is processed is skipped.
			if (!updated.contains(child)
					// For children, we only update already-processed ones that have unprocessed descendants
					&& alreadyProcessed.contains(child) && hasUnprocessedChildren(tree, child, alreadyProcessed)) {
				toUpdate.add(child);
			}
		}

		return toUpdate;
	}

	/**
	 * @param tree      The tree structure on which is the node.
	 * @param node      The node to test (must belong to the given tree).
	 * @param processed Nodes which are known to have been processed.
	 * @param <K>       The type of nodes of the considered tree.
	 * @return Whether the given node or one of its descendants is not already processed.
	 */
	protected static final <K> boolean hasUnprocessedChildren(
			final ITree<K, ?, ?> tree,
			final K node,
			final Collection<K> processed) {
		// Recursion goes as deep as the subtree and stops at the first unprocessed node found.
		if (!processed.contains(node)) {
			return true;
		} else {
			for (final K child : tree.getChildren(node)) {
				if (hasUnprocessedChildren(tree, child, processed)) {
					return true;
				}
			}
			return false;
		}
	}
}
