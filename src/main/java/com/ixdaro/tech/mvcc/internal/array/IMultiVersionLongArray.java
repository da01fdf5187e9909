package com.ixdaro.tech.mvcc.internal.array;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IDroppableComponent;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableLongArrayVersion;

import gnu.trove.procedure.TLongProcedure;

/**
 * A multi-version long array. MultiVersion arrays behave a little differently from other data
 * structures, because versions erase the history (i.e. snapshots on changes). The reason lies in
 * the fact that the array is expected to grow only little.
 *
 */
public interface IMultiVersionLongArray extends ITransactionalMultiVersion, IDroppableComponent {

	/**
	 * Discard procedure.
	 * 
	 *
	 */
	public interface IDiscardProcedure extends TLongProcedure {

		/**
		 * Call when discarding something.
		 * 
		 * @param offset
		 *            the discarded offset.
		 */
		@Override
		boolean execute(long offset);

	}

	/**
	 * Accesses the most recent version of this array.
	 *
	 * @return The most recent version of this array.
	 */
	@Override
	ISquashableLongArrayVersion getMostRecentVersion();

	/**
	 * Returns the most recent predecessor of this array. This must be called before the transaction gets merged, to
	 * ensure that proper predecessor and successor links are kept and gc-efficiency is maintained.
	 *
	 * @return The most recent version, used as predecessor for the committed transaction.
	 */
	@Override
	ILongArrayVersion commit(IEpoch epoch);

	/**
	 * @return (Eventually creates and) returns the transaction bound to this multi-version instance. Concurrent calls
	 *         to this method return the same instance.
	 *
	 * @see #getOrCreateTransaction()
	 */
	@Override
	ILongArrayTransaction getTransaction();

	/**
	 * Creates and returns a transaction. Pending transactions would be obsolete (or even stale). Thus, they must
	 * have been rolled back/committed. Otherwise, the state is undetermined.
	 *
	 * @return The created transaction.
	 *
	 * @see #getTransaction()
	 */
	@Override
	ILongArrayTransaction getOrCreateTransaction();

	/**
	 * Destroys the multi version instance by destroying its transaction, and returning the action to release the
	 * internal arrays.
	 *
	 * @return The action that clears the memory of the underlying arrays.
	 */
	Runnable destroy();

	/**
	 * Tells whether there is at least one version.
	 *
	 * @return <code>false</code> if this array has no committed transactions (with or without identical change).
	 */
	boolean isTransient();

	/**
	 * Drops all records.
	 */
	void drop();

	/**
	 * Sets the discard procedure.
	 *
	 * @param discardProcedure
	 *            the procedure to report discarded offsets.
	 */
	void setDiscardProcedure(IDiscardProcedure discardProcedure);
}
