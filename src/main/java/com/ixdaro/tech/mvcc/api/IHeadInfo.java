package com.ixdaro.tech.mvcc.api;

import jakarta.annotation.Nullable;

/**
 * Readonly head structure. This structure is NOT backed by the
 * {@link com.ixdaro.tech.mvcc.internal.epoch.EpochManager EpochManager} state. It should thus not be mutated because the change wouldn't reflect in the {@link com.ixdaro.tech.mvcc.internal.epoch.EpochManager
 * EpochManager} state.
 *
 * @param <V>
 *            type of the version.
 */
public interface IHeadInfo<V extends IVersion> {
	/** @return the safe to access head version. */
	V getVersion();

	/** @return the identifier of the head branch. */
	String getBranch();

	/** @return the identifier of the head branch parent branch, if any. */
	@Nullable
	String getParentBranch();
}
