/*
 * Holds one reentrant lock per store, all created up front and indexed by store id.
 */
package com.ixdaro.database.datastore.private_.transaction.impl;

import com.ixdaro.database.datastore.private_.transaction.IStoreLocking;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides each store lock independently.
 */
public class StoreLocking implements IStoreLocking {

	protected final ReentrantLock[] storesLocks;

	public StoreLocking(final int nbStores) {
		storesLocks = new ReentrantLock[nbStores];
		for (int i = 0; i < nbStores; i++) {
			storesLocks[i] = new ReentrantLock();
		}
	}

	@Override
	public ReentrantLock getStoreLock(final int storeId) {
		// Ids index the array directly, so an id outside 0 to nbStores-1 throws
		// ArrayIndexOutOfBoundsException.
		return storesLocks[storeId];
	}

	@Override
	public String toString() {
		return "StoreLocking [storesTransactionId=" + Arrays.toString(storesLocks) + "]";
	}
}
