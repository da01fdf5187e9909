package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;

/**
 * Base of a multi-version structure written through one transaction at a time. The transaction
 * writes on a base; committing it creates the next version.
 *
 * @param <B> the type of the base
 * @param <T> the type of the transactions
 * @param <V> the type of the versions
 */
public abstract class ATransactionalMultiVersion<B, T extends ITransaction, V extends IVersion>
		extends AMultiVersion<V> implements ITransactionalMultiVersion {

	/** The current base. */
	protected volatile B base;
	/** The pending transaction, {@code null} if none. */
	protected volatile T transaction;

	/**
	 * Creates the structure with its initial version at {@link Epoch#INITIAL_EPOCH}.
	 *
	 * @param base the base
	 */
	protected ATransactionalMultiVersion(final B base) {
		this(base, Epoch.INITIAL_EPOCH);
	}

	/**
	 * Creates the structure with its initial version at the given epoch.
	 *
	 * @param base the base
	 * @param epoch the epoch of the initial version
	 */
	protected ATransactionalMultiVersion(final B base, final IEpoch epoch) {
		this.base = base;
		createAndSetInitialVersion(epoch);
	}

	/**
	 * Creates the structure from a version and a transaction, both possibly {@code null}.
	 *
	 * @param base the base
	 * @param initialVersion the most recent version
	 * @param transaction the pending transaction
	 */
	protected ATransactionalMultiVersion(final B base, final V initialVersion, final T transaction) {
		this.base = base;
		this.latest = initialVersion;
		this.transaction = transaction;
	}

	/**
	 * Creates the version at the given epoch without transaction and makes it the latest.
	 *
	 * @param epoch the epoch
	 */
	protected void createAndSetInitialVersion(final IEpoch epoch) {
		setLatest(createVersion(epoch, null));
	}

	/**
	 * @return a new transaction on the current base
	 */
	protected abstract T createNewTransaction();

	/**
	 * Creates the version for a commit.
	 *
	 * @param epoch the epoch of the version
	 * @param transaction the committed transaction, {@code null} for an initial version
	 * @return the new version
	 */
	protected abstract V createVersion(IEpoch epoch, T transaction);

	/**
	 * Called between the prepare commit of the transaction and the creation of the version.
	 *
	 * @param transaction the transaction
	 * @param epoch the epoch of the commit
	 */
	protected void afterTransactionPrepareCommit(final T transaction, final IEpoch epoch) {
		// Nothing by default
	}

	/**
	 * @return the current base
	 */
	public B getBase() {
		return this.base;
	}

	@Override
	public T getTransaction() {
		return this.transaction;
	}

	@Override
	public synchronized T getOrCreateTransaction() {
		T t = this.transaction;
		if (t == null) {
			t = createNewTransaction();
			this.transaction = t;
		}
		return t;
	}

	/**
	 * Commits the pending transaction into a new version. Without a pending transaction, nothing
	 * changed and the most recent version is returned.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public V commit(final IEpoch epoch) {
		final T t = this.transaction;
		if (t == null) {
			return getMostRecentVersion();
		}
		t.prepareCommit(epoch);
		afterTransactionPrepareCommit(t, epoch);
		final V newVersion = createVersion(epoch, t);
		t.commit(epoch);
		final V previous = this.latest;
		if (previous instanceof ATransactionalVersion previousVersion) {
			previousVersion.markObsolete(newVersion, t);
		}
		this.transaction = null;
		setLatest(newVersion);
		return newVersion;
	}

	/**
	 * Rolls the pending transaction back, if any.
	 */
	public void rollback() {
		final T t = this.transaction;
		if (t != null) {
			this.transaction = null;
			t.rollback();
		}
	}
}
