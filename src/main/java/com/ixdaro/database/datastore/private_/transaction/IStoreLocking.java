package com.ixdaro.database.datastore.private_.transaction;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides each store lock independently. Use the Id instead of the name.
 */
public interface IStoreLocking {

	/**
	 * The lock is reentrant, so the thread holding it may acquire it again.
	 */
	ReentrantLock getStoreLock(final int storeId);

}
