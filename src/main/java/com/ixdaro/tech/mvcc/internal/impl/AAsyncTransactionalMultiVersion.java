package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.IAsyncTransaction;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link ATransactionalMultiVersion} whose commit can be started from a task.
 *
 * @param <B> the type of the base
 * @param <T> the type of the transactions
 * @param <V> the type of the versions
 */
public abstract class AAsyncTransactionalMultiVersion<B, T extends IAsyncTransaction, V extends IVersion>
		extends ATransactionalMultiVersion<B, T, V> {

	/**
	 * Creates the structure with its initial version at {@link Epoch#INITIAL_EPOCH}.
	 *
	 * @param base the base
	 */
	protected AAsyncTransactionalMultiVersion(final B base) {
		super(base);
	}

	/**
	 * Commits the pending transaction from a task of the given completer. The commit runs in the
	 * calling task: the transaction's own steps wait for their sub tasks.
	 *
	 * @param completer the completer of the calling task
	 * @param epoch the epoch of the commit
	 */
	public void asyncCommit(final CountedCompleter<?> completer, final IEpoch epoch) {
		commit(epoch);
	}
}
