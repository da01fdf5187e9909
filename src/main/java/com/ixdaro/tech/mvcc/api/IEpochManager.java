package com.ixdaro.tech.mvcc.api;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A shared epoch manager for several {@link IEpochHistory}.
 *
 */
public interface IEpochManager {

	/** Epoch identifier. */
	public static final String IDENTIFIER = "Epoch Manager";

	/**
	 * Release epochs between start and end in given branch named by {@code branchToRelease}, both
	 * inclusive.
	 *
	 * @param startEpoch
	 *            epoch
	 * @param endEpoch
	 *            epoch
	 * @param branchToRelease
	 *            identifier of the branch to release.
	 * @throws IllegalArgumentException
	 *             if epochs cannot be released.
	 * @throws NullPointerException
	 *             if {@code branchToRelease} is {@code null}
	 */
	void releaseEpochs(String branchToRelease, long startEpoch, long endEpoch)
			throws IllegalArgumentException;

	/**
	 * Returns the identifiers of the branches currently alive.
	 *
	 * @return the identifiers of the branches currently alive.
	 */
	Set<String> getBranches();

	/**
	 * Release a branch.
	 *
	 * @param branchToRelease
	 *            identifier of the branch to release.
	 * @throws NullPointerException
	 *             if {@code branchToRelease} is {@code null}
	 */
	void releaseBranch(String branchToRelease);

	/** @return the list of all histories managed by this manager. */
	Map<String, ? extends IEpochHistory> getHistories();

	/**
	 * Discard old states.
	 */
	void discard();

	/**
	 * Forces discard of epochs in this history. As this operation is only meant to be run when no
	 * other transaction-related operations are run, it does not need extra locks.
	 * 
	 * @param nodePredicate
	 *            a predicate encapsulating a reclaim strategy
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> nodePredicate);

	/**
	 * Handler of the lifecycle of versions.
	 *
	 * @see IVersion
	 *
	 */
	public interface IVersionLifecycleHandler<V extends IVersion> {

		/**
		 * Notifies that the version is being discarded.
		 *
		 * @param version
		 *            Indicates the version that is being discarded.
		 */
		default void onDiscard(V version) {
			// Do nothing by default.
		}

		/**
		 * Notifies that a new branch with the specified name has been created.
		 *
		 * @param name
		 *            The name of the branch.
		 */
		default void branchCreated(String name) {
			// Do nothing by default.
		}

		/**
		 * Notifies that the specified released version is available for GC as its containing
		 * epoch will not be accessed anymore.
		 *
		 * @param releasedVersion
		 *            the version that got released.
		 */
		default void afterRelease(V releasedVersion) {
			// Do nothing by default.
		}

		/**
		 * Notifies that the branch is no longer in use and can be later deleted. No more operation can be performed
		 * on such branch.
		 *
		 * @param name
		 *            The name of the branch.
		 */
		default void branchReleased(String name) {
			// Do nothing by default.
		}
	}
}
