package com.ixdaro.tech.mvcc.api;

import com.ixdaro.tech.core.api.collections.IRangeUnion;
import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.internal.impl.BranchInfo;

import gnu.trove.set.TLongSet;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A shared epoch history manager. There is potentially several ways to discard epoch ranges, so
 * you need to be careful to always discard an epoch range once and exactly once. The
 * contract for {@link #releaseEpochs(String, Predicate)} is the following:
 * <ul>
 * <li>it is guaranteed to be called by {@link com.ixdaro.tech.mvcc.internal.epoch.EpochManager EpochManager}.</li>
 * <li>it is forbidden to call it outside of {@link com.ixdaro.tech.mvcc.internal.epoch.EpochManager EpochManager}.</li>
 * </ul>
 *
 */
public interface IEpochHistory {

	/** @return the identifier of this history. */
	public String getMultiVersionId();

	/** @return the merged view of all discarded epoch ranges. */
	IRangeUnion getDiscardedRanges();

	/**
	 * Returns the current epoch.
	 *
	 * @return the current epoch.
	 */
	long getCurrentEpoch();

	/**
	 * @return The epoch of the oldest version still alive in this history, discarded epochs
	 *         excluded.
	 */
	long getOldestEpoch();

	/**
	 * Returns all epochs that have not been released yet for this history.
	 * 
	 * @return not released epochs for this history.
	 */
	TLongSet getNotReleasedEpochs();

	/** @return the set of all epochs marked in this history. */
	Set<Long> getMarkedEpochs();

	/**
	 * Marks an epoch. A marked epoch cannot be considered as released / discarded as long as it is marked.
	 *
	 * @param epoch
	 *            the epoch to mark.
	 * @throws AbandonedEpochException
	 *             if the epoch was already released.
	 */
	void markEpoch(long epoch) throws AbandonedEpochException;

	/**
	 * Unmarks an epoch.
	 *
	 * @param epoch
	 *            the epoch to unmark.
	 */
	void unmarkEpoch(long epoch);

	/**
	 * Marks the HEAD of the {@link IEpoch#MASTER_BRANCH_NAME MASTER} branch.
	 *
	 * @return the marked epoch.
	 */
	public default IEpoch markHead() {
		// Passes the master branch name explicitly rather than null, although the overload also
		// treats null as master, so both calls mark the same head. This default method declares no
		// exceptions yet calls an overload that throws UnknownBranchException, so that exception
		// must be unchecked and reaches callers of this method too. The returned epoch stays
		// marked until unmarkEpoch is called with its id, and while marked it cannot be released
		// or discarded, so every call needs a matching unmark.
		return markHead(IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * Marks the HEAD of the given branch in this history.
	 *
	 * @param branch
	 *            The name of the branch to identify the head epoch to mark, {@code null} to refer
	 *            to the default branch, i.e. master.
	 * @throws UnknownBranchException
	 *             if the branch does not exist.
	 * 
	 * @return the marked epoch.
	 */
	IEpoch markHead(@Nullable String branch) throws UnknownBranchException;

	/**
	 * Select the epochs to delete based on the given predicate which encapsulates a strategy.
	 * <p>
	 * Implementations should release an epoch or an epoch range exactly once, even though several
	 * triggers can start the epoch release task.
	 * 
	 * @param branchName
	 *            Name of the branch to which the epoch belongs.
	 * @param nodePredicate
	 *            a predicate encapsulating a reclaim strategy.
	 * @throws NullPointerException
	 *             if branchName is null.
	 */
	void releaseEpochs(String branchName, Predicate<IHistoryNode> nodePredicate) throws NullPointerException;

	/**
	 * Release epochs between start and end, both inclusive.
	 *
	 * @param startEpoch
	 *            epoch
	 * @param endEpoch
	 *            epoch
	 * @param branchName
	 *            the name of the branch from which to release epochs.
	 * @throws NullPointerException
	 *             if branchName is null.
	 */
	void releaseEpochs(String branchName, long startEpoch, long endEpoch) throws NullPointerException;

	/**
	 * Returns an ordered list of the branches currently alive.
	 *
	 * @return an ordered list of the branches currently alive.
	 */
	List<? extends IBranchInfo> getBranches();

	/**
	 * Returns the identifiers of the branches currently alive.
	 *
	 * @return the identifiers of the branches currently alive.
	 */
	default Set<String> getBranchNames() {
		// Names are rebuilt from getBranches() on every call, so an implementation that overrides
		// getBranches also changes this result. The branch infos are snapshots not backed by the
		// manager state, so the returned names show the branches alive when this method ran; a
		// branch released afterwards can still appear in a set obtained earlier.
		return BranchInfo.extractBranchNames(getBranches());
	}

	/**
	 * Releases all epochs related to a given branch.
	 *
	 * @param branchName
	 *            the name of the branch to release. It will be recursively applied to all the forked branches.
	 * @throws IllegalArgumentException
	 *             if the branch is not known. Meaning that epochs might never have been pinned in the branch.
	 */
	void releaseBranch(String branchName) throws IllegalArgumentException;

	/**
	 * Forces discard of epochs in this history.
	 * 
	 * @param nodePredicate
	 *            a predicate encapsulating a reclaim strategy.
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> nodePredicate);

	/** Compresses this history. */
	void compress();

	/** Discards versions. */
	void close();
}
