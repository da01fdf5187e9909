package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;
import java.util.concurrent.CountedCompleter;

/**
 * An {@link ITransaction} whose steps can also run as tasks attached to a completer.
 */
public interface IAsyncTransaction extends ITransaction {

	/**
	 * Prepares the commit, attaching its tasks to the given completer.
	 *
	 * @param completer the parent completer
	 * @param epoch the epoch being attributed
	 */
	void asyncPrepareCommit(CountedCompleter<?> completer, IEpoch epoch);

	/**
	 * Commits, attaching its tasks to the given completer.
	 *
	 * @param completer the parent completer
	 * @param epoch the epoch attributed
	 */
	void asyncCommit(CountedCompleter<?> completer, IEpoch epoch);

	/**
	 * Rolls back, attaching its tasks to the given completer.
	 *
	 * @param completer the parent completer
	 */
	void asyncRollback(CountedCompleter<?> completer);
}
