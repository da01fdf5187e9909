package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * Base of a transactional structure: the data shared by its versions. It knows the last version
 * committed on it, the one a next commit links to its new version.
 *
 * @param <V> the type of the versions
 */
public abstract class TransactionalBase<V extends IVersion> {

	/** The last version committed on this base. */
	protected volatile V lastVersion;

	/**
	 * @return the last version committed on this base, {@code null} if none
	 */
	public V getLastVersion() {
		return this.lastVersion;
	}

	/**
	 * @param version the last version committed on this base
	 */
	public void setLastVersion(final V version) {
		this.lastVersion = version;
	}
}
