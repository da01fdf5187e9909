package com.ixdaro.tech.mvcc.api;

/**
 * Readonly branch metadata structure. This structure is NOT backed by the
 * {@link com.ixdaro.tech.mvcc.internal.epoch.EpochManager EpochManager} state. It should thus not be mutated because the change wouldn't reflect in the {@link com.ixdaro.tech.mvcc.internal.epoch.EpochManager
 * EpochManager} state.
 *
 */
public interface IBranchInfo {
	/** @return the name of the branch. */
	String getName();

	/** @return the fork point from which this branch starts (inclusive). */
	long getForkPoint();

	/** @return the name of the parent branch, or null if this is the root branch. */
	String getParentBranch();

	/** @return the first epoch owned by this branch (inclusive). */
	long getStart();

	/** @return the last epoch owned by this branch (exclusive). */
	long getEnd();

	/** @return epoch of the latest epoch committed on this branch. */
	long getHead();
}
