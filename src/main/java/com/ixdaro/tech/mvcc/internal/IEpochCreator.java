package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Creates the epochs of new commits.
 */
public interface IEpochCreator {

	/**
	 * Creates a new epoch, with an id greater than every epoch created before.
	 *
	 * @param branch the branch of the commit
	 * @param isShadow whether the commit is a shadow one
	 * @return the new epoch
	 */
	IEpoch createNewEpoch(String branch, boolean isShadow);
}
