package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * A transactional version reading its data from a base shared with other versions.
 *
 * @param <V> the type of the versions
 * @param <B> the type of the base
 * @param <T> the type of the transactions
 */
public abstract class ABasedVersion<V, B, T> extends ATransactionalVersion<V, T> {

	/** The base holding the data of this version. */
	protected final B base;

	/**
	 * @param epoch the epoch of this version
	 * @param base the base of this version
	 */
	protected ABasedVersion(final IEpoch epoch, final B base) {
		super(epoch);
		this.base = base;
	}

	/**
	 * @return the base of this version
	 */
	public B getBase() {
		return this.base;
	}
}
