package com.ixdaro.tech.mvcc.api;

import jakarta.annotation.Nullable;

/**
 * Main building blocks of a branched version history. Beware that a node can run away from underneath you at any
 * time ! It is not a readonly safe structure. A node should only be used internally to the manager.
 *
 */
public interface IHistoryNode {

	/** @return the epoch owned by this node. */
	IEpoch getEpoch();

	/** @return the branch to which the epoch belongs. */
	String getBranch();

	/** @return the parent branch of the node branch, if any. */
	@Nullable
	String getParentBranch();

	/** @return true if the epoch is considered as released (and therefore shouldn't be used for retrieving data). */
	boolean isReleased();

	/**
	 * @return - <code>Long.MAX_VALUE</code> if the epoch was never released <br />
	 *         - <code>-1</code> if the epoch was released at an uncertain moment <br />
	 *         - the timestamp of the epoch release otherwise
	 */
	long getReleaseTimestamp();
}
