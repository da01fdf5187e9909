package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * The head of a branch with its parent branch.
 *
 * @param <V> the type of the version
 */
public class HeadInfo<V extends IVersion> implements IHeadInfo<V> {

	private final V version;
	private final String parentBranch;

	/**
	 * @param version the head version
	 * @param parentBranch the parent branch, {@code null} for master
	 */
	public HeadInfo(final V version, final String parentBranch) {
		this.version = version;
		this.parentBranch = parentBranch;
	}

	@Override
	public V getVersion() {
		return this.version;
	}

	@Override
	public String getBranch() {
		return this.version.getEpoch().getBranch();
	}

	@Override
	public String getParentBranch() {
		return this.parentBranch;
	}

	@Override
	public String toString() {
		return "HeadInfo[" + getBranch() + " <- " + this.parentBranch + ": " + this.version + "]";
	}
}
