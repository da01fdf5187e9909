package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * A version created by committing a transaction. When a newer version replaces it, it is told
 * through {@link #markObsolete(Object, Object)}.
 *
 * @param <V> the type of the versions
 * @param <T> the type of the transactions
 */
public abstract class ATransactionalVersion<V, T> extends AVersion {

	/**
	 * @param epoch the epoch of this version
	 */
	protected ATransactionalVersion(final IEpoch epoch) {
		super(epoch);
	}

	/**
	 * Called when the given version, committed from the given transaction, replaces this one as
	 * the most recent version. Does nothing by default.
	 *
	 * @param newVersion the new most recent version
	 * @param transaction the committed transaction
	 */
	public void markObsolete(final V newVersion, final T transaction) {
		// Nothing to keep by default
	}

	/**
	 * Link from a version to the version that replaced it.
	 *
	 * @param <V> the type of the versions
	 */
	public static class Transition<V> {

		/** The version this transition leads to. */
		protected final V version;

		/**
		 * @param version the version this transition leads to
		 */
		public Transition(final V version) {
			this.version = version;
		}

		/**
		 * @return the version this transition leads to
		 */
		public V getVersion() {
			return this.version;
		}
	}
}
