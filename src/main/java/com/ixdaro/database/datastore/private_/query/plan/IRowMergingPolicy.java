package com.ixdaro.database.datastore.private_.query.plan;

import java.util.Collection;
import java.util.List;

/**
 * Policy which describes how to minimize the number of row merges.
 */
public interface IRowMergingPolicy {

	/**
	 * Choose a set of others {@link ITreeStoreNode nodes} to merge with the one in current reference
	 * operation task. To be valid, the reference operation task node must be a mergeable node or in
	 * specific cases. If it is not, an empty list should be returned.
	 *
	 * @param tree Queried tree.
	 * @param current Node of the current reference operation task.
	 * @param mergeableNodes Mergeable nodes.
	 * @param wantedBySuccessors Nodes that are directly wanted by successors.
	 * @return The nodes to merge.
	 */
	List<ITreeStoreNode> getNodesToMergeWith(
			final IQueryStoreTree tree,
			final ITreeStoreNode current,
			final Collection<ITreeStoreNode> mergeableNodes,
			final Collection<ITreeStoreNode> wantedBySuccessors);
}
