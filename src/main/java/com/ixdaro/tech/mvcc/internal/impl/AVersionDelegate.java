package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import java.util.Objects;

/**
 * A version that hands its calls on to another version.
 *
 * @param <V> the type of the delegate
 */
public abstract class AVersionDelegate<V extends IVersion> implements IVersion {

	/** The underlying version. */
	protected final V delegate;

	/**
	 * @param delegate the underlying version
	 */
	protected AVersionDelegate(final V delegate) {
		this.delegate = Objects.requireNonNull(delegate, "delegate");
	}

	/** @return the underlying version */
	public V getDelegate() {
		return this.delegate;
	}

	@Override
	public IEpoch getEpoch() {
		return this.delegate.getEpoch();
	}
}
