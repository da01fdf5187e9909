package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Listener of a view, told about the transactions whose changes it receives.
 */
public interface ITransactionalViewListener {

	/**
	 * A transaction started; its changes follow.
	 *
	 * @param epochStartingTransaction the epoch the transaction starts from
	 * @param transactionInformation the transaction
	 */
	void transactionStarted(IEpoch epochStartingTransaction, ITransactionInformation transactionInformation);

	/**
	 * The transaction was committed.
	 *
	 * @param transactionEpoch the epoch of the commit
	 */
	void transactionCommitted(IEpoch transactionEpoch);

	/** The transaction was rolled back; its changes are void. */
	void transactionRolledBack();

	/**
	 * Called when this listener failed.
	 *
	 * @param cause the failure
	 * @return an exception to raise, or {@code null} to ignore the failure
	 */
	default Exception onSelfFailure(final Throwable cause) {
		return cause instanceof Exception e ? e : new RuntimeException(cause);
	}

	/** @return the priority of the selection this listener is registered with (0 by default) */
	default int getPriority() {
		return 0;
	}
}
