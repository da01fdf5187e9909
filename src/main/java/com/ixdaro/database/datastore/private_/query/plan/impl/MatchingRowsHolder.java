package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.query.plan.IMatchingRowsHolder;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Container of matching rows for different (query tree store node, partition) tuples.
 * <p>
 * It maintains a map for fast retrieval of rows per node and per partition.
 *
 * @see IMatchingRowsHolder
 */
public class MatchingRowsHolder implements IMatchingRowsHolder {

	/** The matching rows for each (node,partition) couple. */
	final Map<IPair<ITreeStoreNode, Integer>, IBitmap> rowsByNodeAndPartition;

	/** The root node of the search tree. */
	final ITreeStoreNode root;

	/**
	 * Constructor.
	 *
	 * @param root The root node of the search tree.
	 */
	public MatchingRowsHolder(final ITreeStoreNode root) {
		// The root is the key behind getRootRows and setMatchingRowsForRoot, so it is required up
		// front.
		if (root == null) {
			throw new IllegalArgumentException("The root should not be null.");
		}
		this.root = root;
		// ConcurrentHashMap rejects null keys and values, so a null bitmap in setMatchingRows
		// throws NullPointerException.
		this.rowsByNodeAndPartition = new ConcurrentHashMap<>();
	}

	@Override
	public IBitmap getRootRows(final int partitionId) {
		return this.rowsByNodeAndPartition.get(new Pair<>(this.root, partitionId));
	}

	@Override
	public void setMatchingRows(final ITreeStoreNode node, final int partitionId, final IBitmap bitmap) {
		this.rowsByNodeAndPartition.put(new Pair<>(node, partitionId), bitmap);
	}

	@Override
	public IBitmap getMatchingRows(final ITreeStoreNode node, final int partitionId) {
		return this.rowsByNodeAndPartition.get(new Pair<>(node, partitionId));
	}

	@Override
	public boolean allRowsMatch(final ITreeStoreNode node, final int partitionId) {
		// No entry means no restriction, so all rows match, and getMatchingRows returns null. Any
		// entry, even an empty bitmap, means only its rows match.
		return !this.rowsByNodeAndPartition.containsKey(new Pair<>(node, partitionId));
	}

	@Override
	public void setMatchingRowsForRoot(final int partitionId, final IBitmap bitmap) {
		this.setMatchingRows(root, partitionId, bitmap);
	}

	@Override
	public ITreeStoreNode getRoot() {
		return this.root;
	}

}
