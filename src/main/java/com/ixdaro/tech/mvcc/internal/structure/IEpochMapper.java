package com.ixdaro.tech.mvcc.internal.structure;

import com.ixdaro.tech.mvcc.api.IEpoch;
import java.util.Set;

/**
 * Maps the epochs of versions being rewritten to the epochs of their rewritten versions.
 */
public interface IEpochMapper {

	/**
	 * @param epochId an epoch id (negative ids encode deleted rows as {@code -1 - id})
	 * @return the rewritten epoch id
	 */
	long rewriteEpoch(long epochId);

	/**
	 * @param currentEpoch an epoch of a version being rewritten
	 * @return its rewritten epoch
	 */
	IEpoch getRewrittenEpoch(IEpoch currentEpoch);

	/**
	 * @param branch a branch
	 * @return a rewritten epoch of that branch
	 */
	IEpoch getRewrittenEpoch(String branch);

	/** @return the latest mapped epoch */
	IEpoch getLatestEpoch();

	/** @return the oldest mapped epoch */
	IEpoch getOldestEpoch();

	/** @return the branches of the mapped epochs */
	Set<String> getBranches();
}
