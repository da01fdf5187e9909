package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * {@link ITransaction} definition <br>
 * <p>
 * Note: In case of communicating classes (which allow multiple alive transaction objects), events
 * are guaranteed to be called sequentially and package fragmented. So a
 * {@link #prepareCommit(IEpoch) prepareCommit(epoch)} will not be fragmented on multiple calls by a
 * {@link #rollback()}, {@link #commit(IEpoch) commit(epoch)} or another
 * {@link #prepareCommit(IEpoch) prepareCommit(epoch)}.
 * </p>
 * <p>
 * {@link LockHelper#lock(ILockProvider, String, IHistoryNode, String)} and
 * {@link LockHelper#unlock(ILockProvider, String, IHistoryNode)} can be called within the scope of
 * the callbacks while the storage is in a consistent state.
 * </p>
 * 
 */
public interface ITransaction {

	/**
	 * Returns true if empty. <br>
	 * A transaction is empty if nothing has changed in its associated store.
	 * 
	 * @return {@link Boolean} value that is true if the transaction is empty
	 * 
	 */
	boolean isEmpty();

	/**
	 * Event that signals to the transaction that given {@link IEpoch} is trying to be attributed.
	 * <p>
	 * Must not throw exception unless the transaction can not be committed.
	 * </p>
	 * 
	 * @param id
	 *            {@link IEpoch} currently trying to be attributed.
	 */
	void prepareCommit(IEpoch id);

	/**
	 * Event that signals to the transaction that given {@link IEpoch} is being attributed for it.
	 * <p>
	 * Must absolutely not throw exception during this step. This step must attribute the
	 * {@link IEpoch} to any should be epoched entity that currently holds it.
	 * </p>
	 * 
	 * @param id
	 *            {@link IEpoch} currently being attributed.
	 */
	void commit(IEpoch id);

	/**
	 * Rolls back the transaction. <br>
	 * Must not throw exception unless the transaction can not be rolled back.
	 */
	void rollback();

}
