package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.query.plan.IQueriedStore;
import com.ixdaro.database.datastore.private_.query.plan.IQueryStoreTree;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.tech.core.internal.graph.impl.Tree;
import com.ixdaro.tech.core.internal.trove.impl.QIntArrayList;

import gnu.trove.list.TIntList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation for the {@link IQueryStoreTree}.
 */
public class QueryStoreTree extends Tree<ITreeStoreNode, IQueriedStore, IReferenceMetadata>
		implements IQueryStoreTree {

	/** Class SVUID. */
	private static final long serialVersionUID = 50800L;

	/**
	 * Outer references.
	 */
	private final Map<String, Set<String>> outerReferences = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param rootKey     The root key.
	 * @param rootValue   The root value.
	 * @param outerReferences The outer references to add.
	 */
	public QueryStoreTree(ITreeStoreNode rootKey, IQueriedStore rootValue,
			Map<String, Set<String>> outerReferences) {
		// The root key and value are handed to the tree before any outer references are recorded.
		super(rootKey, rootValue);

		// Each set is copied, so later changes to the caller's sets do not reach this tree, and
		// this tree's merges do not reach the caller.
		for (Map.Entry<String, Set<String>> entry : outerReferences.entrySet()) {
			this.outerReferences.put(entry.getKey(), new HashSet<>(entry.getValue()));
		}
	}

	@Override
	public void addOuterReferences(Map<String, Set<String>> outerReferences) {
		// Merges per store name: a new name takes a copy of the given set, and an existing name
		// grows by union, so duplicates collapse.
		for (Map.Entry<String, Set<String>> entry : outerReferences.entrySet()) {
			Set<String> storeOuterReferences = this.outerReferences.get(entry.getKey());
			if (storeOuterReferences == null) {
				this.outerReferences.put(entry.getKey(), new HashSet<>(entry.getValue()));
			} else {
				storeOuterReferences.addAll(entry.getValue());
			}
		}
	}

	/**
	 * Returns the internal map itself, not a copy, so callers see later merges.
	 */
	@Override
	public Map<String, Set<String>> getOuterReferences() {
		return outerReferences;
	}

	/**
	 * The path holds one reference index per edge, root first. For example, if the root's
	 * reference at index 2 leads to A, and A's reference at index 0 leads to current, the path is
	 * [2, 0].
	 */
	@Override
	public TIntList createPathFromRoot(ITreeStoreNode current) {
		final ITreeStoreNode parent = getParent(current);

		// The root has no parent, so its path is empty and the recursion stops there.
		if (parent == null) {
			// Current is the root
			return new QIntArrayList();
		} else {
			final IReferenceMetadata ref = getEdge(parent, current);

			final IStoreMetadata parentStore = get(parent).getStore();

			int referenceIndex = 0;
			// Edges are matched by identity, so the edge must be the very instance held in the
			// parent store's metadata list.
			for (IReferenceMetadata owned : parentStore.getReferencesMetadata()) {
				if (owned == ref) {
					// Recursing before appending keeps the root-first order.
					final TIntList pathToParent = createPathFromRoot(parent);
					pathToParent.add(referenceIndex);
					return pathToParent;
				}

				++referenceIndex;
			}

			// With assertions disabled, an edge missing from the parent's list yields null.
			assert false : "We could not find the reference in the parent store";
			return null;
		}
	}
}
