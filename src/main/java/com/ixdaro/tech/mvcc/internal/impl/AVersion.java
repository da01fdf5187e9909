package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import java.util.Objects;

/**
 * Base of a version: holds its epoch.
 */
public abstract class AVersion implements IVersion {

	/** The epoch of this version. */
	protected final IEpoch epoch;

	/**
	 * @param epoch the epoch of this version
	 */
	protected AVersion(final IEpoch epoch) {
		this.epoch = Objects.requireNonNull(epoch, "epoch");
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}
}
