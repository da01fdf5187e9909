package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.IMultiVersion;

/**
 * Base of a multi-version structure: holds its most recent version.
 *
 * @param <V> the type of the versions
 */
public abstract class AMultiVersion<V extends IVersion> implements IMultiVersion {

	/** The most recent version, {@code null} before the first one or once dropped. */
	protected volatile V latest;

	@Override
	public V getMostRecentVersion() {
		return this.latest;
	}

	/**
	 * Sets the most recent version.
	 *
	 * @param version the new most recent version
	 */
	protected void setLatest(final V version) {
		this.latest = version;
	}
}
