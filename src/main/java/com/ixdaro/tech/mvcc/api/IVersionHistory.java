package com.ixdaro.tech.mvcc.api;

import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;

import jakarta.annotation.Nullable;

import java.util.Map;

/**
 * Keeps track of a versioned object's history along branches.
 *
 * @param <V>
 *            The version type.
 */
public interface IVersionHistory<V extends IVersion> extends IEpochHistory {

	/**
	 * Returns the head of the given branch if the given branch is not {@code null}. Returns the head
	 * of the master branch otherwise.
	 *
	 * @param branch
	 *            The name of the branch to search in.
	 *
	 * @return The head of the given branch or of the master branch.
	 * @throws UnknownBranchException
	 *             if no branch with the given name exists.
	 */
	V getHead(@Nullable String branch) throws UnknownBranchException;

	/**
	 * Returns a map containing all existing heads mapped to their upstream branch if any.
	 *
	 * @return The heads and their corresponding branches.
	 */
	Map<String, IHeadInfo<V>> getHeads();

	/**
	 * Returns the parent branch of the given branch (or {@code null} if the given branch has no parent
	 * branch).
	 *
	 * @param branch
	 *            The name of the branch to find parent of.
	 * @return The given branch's parent branch.
	 */
	@Nullable
	String getParentBranch(String branch);

	/**
	 * Returns the version at the given epoch, for an existing branch if the branch name is not
	 * {@code null}, of the default branch otherwise.
	 *
	 * @param branch
	 *            The branch name or {@code null}.
	 * @param epoch
	 *            The target epoch.
	 *
	 * @return The version if it exists, {@code null} otherwise.
	 * @throws AbandonedEpochException
	 *             if the requested epoch has already been released.
	 */
	V getVersion(@Nullable String branch, long epoch)
			throws AbandonedEpochException;

	/**
	 * Returns the version given its epoch id, on any branch.
	 *
	 * @param id
	 *            The id of the epoch.
	 *
	 * @return The corresponding version.
	 * @throws UnknownEpochException
	 *             if no epoch with the specified id is known (yet).
	 */
	V getVersion(String id) throws UnknownEpochException;

	/**
	 * Returns the version at the given epoch, on any branch.
	 *
	 * @param epoch
	 *            The exact epoch to look for.
	 *
	 * @return The corresponding version.
	 * @throws UnknownEpochException
	 *             if the requested epoch is not known (yet) by this history.
	 */
	V getExactVersion(long epoch) throws UnknownEpochException;

	/**
	 * Returns the version corresponding to the given timestamp on the given branch.
	 *
	 * @param branch
	 *            The branch name.
	 * @param timestamp
	 *            The target timestamp.
	 *
	 * @return The last version created before the given timestamp.
	 * @throws IllegalArgumentException
	 *             if timestamp is after the first epoch creation of the branch, or before the creation of the
	 *             next branch if there is one.
	 * @throws AbandonedEpochException
	 *             if the epoch of this timestamp has been released.
	 */
	V getVersionByTime(String branch, long timestamp)
			throws AbandonedEpochException, IllegalArgumentException;

	/**
	 * Returns the oldest version that is still known by this history, discarded versions excluded.
	 * 
	 * @return The oldest accessible version.
	 * 
	 */
	V getOldestVersion();

	/**
	 * Applies a lambda on all the versions that are still accessible.
	 *
	 * @param procedure
	 *            : visitor, returns false if we should stop iterating.
	 *
	 *            <p>
	 *            WARNING ! This method should be used only for debug purpose because it does not enforce any concurrent
	 *            access protocol. An iteration might see an old state at some point if rewiring by the discarding
	 *            process is not completed.
	 */
	void forEachVersion(IVersionProcedure<? super V> procedure);

	/**
	 * Records a version for consumers.
	 *
	 * @param version
	 *            the version being created.
	 */
	void record(V version);

	/** Acknowledge commit of epoch. */
	void onCommit(IEpoch epoch);

	/**
	 * Discards old epochs.
	 *
	 */
	void discard();
}
