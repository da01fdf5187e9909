package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.query.IOuterReferencePolicy;
import com.ixdaro.database.datastore.private_.query.plan.IQueriedStore;
import com.ixdaro.database.datastore.private_.query.plan.IQueryStoreTree;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.query.plan.impl.QueriedStore;
import com.ixdaro.database.datastore.private_.query.plan.impl.QueryStoreTree;
import com.ixdaro.database.datastore.private_.query.plan.impl.TreeStoreNode;

import java.util.Collection;
import java.util.HashSet;

import lombok.Getter;

/**
 * Result of parsing a condition: a query store tree and the conditions evaluated on the cursor.
 */
public class ParsedCondition {

	/**
	 * The tree resulting from the compilation of the conditions,
	 * taking joins and cursors into account.
	 */
	@Getter
	private final IQueryStoreTree resultTree;

	/**
	 * Terminal conditions, usually with no joins inside,
	 * They will be evaluated upon underlying data set's entry.
	 */
	@Getter
	private final Collection<ICondition> cursorConditions = new HashSet<>();

	/**
	 * Highest node id given out so far. Ids are assigned in sequence starting from the root's 0.
	 */
	private int lastNodeId;


	/**
	 * Constructor.
	 *
	 * @param baseStore store to be queried
	 * @param outerReferencePolicy the outer join policy ruling the outerness of references
	 *      found in the <code>baseStore</code> references
	 */
	protected ParsedCondition(IStoreMetadata baseStore, IOuterReferencePolicy outerReferencePolicy) {
		this.resultTree = new QueryStoreTree(
				new TreeStoreNode(0),
				new QueriedStore(baseStore),
				outerReferencePolicy.getForcedOuterReferences());
		// Counting starts from the root's id, so the first node created gets id 1.
		this.lastNodeId = this.resultTree.getRoot().id();
	}

	/**
	 *
	 * @return true if some cursor condition have been declared
	 */
	public boolean hasCursorConditions() {
		return !this.cursorConditions.isEmpty();
	}

	/**
	 * Adds the terminal condition.
	 *
	 * @param unit
	 *		terminal condition unit
	 */
	protected void addToCursor(ICondition unit) {
		this.cursorConditions.add(unit);
	}

	/**
	 * Adds the condition to the query store tree.
	 *
	 * @param unit
	 *		condition unit
	 */
	protected void addToTree(ICondition unit) {
		// Only the first field path is used to place the condition. An empty path list throws.
		FieldPath path = unit.getFieldPaths().get(0);
		this.lastNodeId = addNodesToQueryStoreTree(path.getPath(), unit);
	}

	/**
	 * Adds {@link ITreeStoreNode}s along the path from the root node following
	 * {@code joinPath} leading to {@code condition} in the {@link #resultTree}.
	 * <p>
	 * If those nodes already exist in the tree, they are re-used.
	 *
	 * @param joinPath   the path traversed
	 * @param condition the condition happening along the last part of the path of joinPath
	 * @return the id of the last created node, or the previous last node id if none was created
	 */
	private int addNodesToQueryStoreTree(JoinPath joinPath, ICondition condition) {
		int createdNodeId;
		// Continues from the last id so that ids stay unique across calls. Reused nodes do not
		// advance the counter.
		createdNodeId = this.lastNodeId;

		ITreeStoreNode currentNode = this.resultTree.getRoot();

		for (String referenceName : joinPath) {
			final IStoreMetadata currentStore = this.resultTree.get(currentNode).getStore();
			// The reference is looked up by name on the current node's store. An unknown name
			// throws IllegalArgumentException.
			IReferenceMetadata storeReference = currentStore
					.getReferencesMetadata()
					.stream()
					.filter(reference -> reference
							.getName()
							.equals(referenceName))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException(
							"Cannot find any reference named "
									+ referenceName
									+ " reaching out of store "
									+ currentStore.getName()));
			// An existing child for this reference is reused, so conditions on the same join path
			// share one node.
			ITreeStoreNode nodeAcrossReference = this.resultTree.getTo(currentNode, storeReference);

			// no node down this path
			if (nodeAcrossReference == null) {
				// Example: with lastNodeId 2 and a path of two new references, nodes 3 and 4 are
				// created and 4 is returned.
				createdNodeId++;
				nodeAcrossReference = new TreeStoreNode(createdNodeId);
				this.resultTree.addChild(
						currentNode, nodeAcrossReference,
						new QueriedStore(storeReference.getTargetStoreMetadata()), storeReference);
			}
			currentNode = nodeAcrossReference;
		}
		// An empty join path attaches the condition to the root.
		final IQueriedStore queriedStore = this.resultTree.get(currentNode);
		queriedStore.getConditions().add(condition);
		return createdNodeId;
	}

}
