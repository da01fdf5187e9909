package com.ixdaro.database.datastore.private_;

import java.util.concurrent.CountedCompleter;

/**
 * Completion is reported through pCompleter, not through a return value, so the action may run
 * asynchronously on the store's pool.
 */
@FunctionalInterface
public interface IStoreAction {

	/**
	 * Executes the action as a task and submit the task to the pool associated to the store
	 *
	 * @param pCompleter
	 * 		pending completer to call after the action
	 * @param store
	 * 		store to flush
	 */
	void submit(final CountedCompleter<?> pCompleter, final IMultiVersionStore store);
}
