package com.ixdaro.tech.mvcc.internal.array;

import com.ixdaro.tech.mvcc.internal.ITransaction;

import gnu.trove.map.TIntIntMap;

/**
 * Transaction that allows both reads and writes into an {@link UpdatableIntegerArray}.
 *
 */
public interface IIntegerArrayTransaction extends ITransaction, IWritableIntegerArray {
	/**
	 * Returns the tracked changes since the creation of the transaction.
	 * The originating version thus represents the original values.
	 *
	 * @return The changes tracked by the transaction.
	 */
	TIntIntMap getDelta();

	/**
	 * Returns the array corresponding to the state at the time of commit.
	 *
	 * @return The data array at commit time.
	 */
	TIntIntMap getNewDelta();

	/** Resets this transaction. */
	public void reset();
}
