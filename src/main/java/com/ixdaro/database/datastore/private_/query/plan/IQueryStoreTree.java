package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.tech.core.internal.graph.ITree;

import gnu.trove.list.TIntList;

import java.util.Map;
import java.util.Set;

/**
 * Tree that represents the link between the stores needed for a query.
 *
 */
public interface IQueryStoreTree
		extends ITree<ITreeStoreNode, IQueriedStore, IReferenceMetadata> {

	/** @return list of ids of the nodes from the root node to the specified node */
	TIntList createPathFromRoot(ITreeStoreNode currentNode);

	/**
	 * During the tree building, the nodes set their needed outer references in their related {@link
	 * IQueriedStore}. This allows to add them as measure in a query.
	 *
	 * @return The map associating to each store the outer fields required.
	 */
	Map<String, Set<String>> getOuterReferences();

	/**
	 * @param references Map associating to each store outer fields required in sub-queries.
	 */
	void addOuterReferences(Map<String, Set<String>> references);
}
