package com.ixdaro.tech.mvcc.api;

/**
 * An epoch: the id of one committed state of a multi-version structure, on a branch.
 *
 * <p>Epochs are ordered by id.
 */
public interface IEpoch extends Comparable<IEpoch> {

	/** Name of the branch every history starts with. */
	String MASTER_BRANCH_NAME = "master";

	/**
	 * @return the id of this epoch, growing with each commit
	 */
	long getId();

	/**
	 * @return the branch this epoch was created on
	 */
	String getBranch();

	/**
	 * @return <code>true</code> for an epoch of a shadow commit, hidden from shadow-unaware
	 *         listeners
	 */
	boolean isShadow();

	/**
	 * @return a short readable description of this epoch
	 */
	default String toHumanString() {
		return getId() + "@" + getBranch() + (isShadow() ? " (shadow)" : "");
	}

	@Override
	default int compareTo(final IEpoch other) {
		return Long.compare(getId(), other.getId());
	}
}
