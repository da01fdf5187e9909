package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IContinuousSelection;
import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.Collection;

/**
 * Notifies {@link IContinuousSelection}s and {@link IContinuousCompositeSelection}s when events happen among their
 * observable stores (and their related {@link IStore}s).
 *
 */
public interface ISelectionManager {

	/**
	 * Only composite selections are registered. A plain IContinuousSelection can only be passed to
	 * unregister.
	 */
	Collection<IContinuousCompositeSelection> getListeners();

	ISelectionChangeListener getSelectionChangeListener();

	/**
	 * Receives exceptions that listeners throw while being notified.
	 */
	IListenersExceptionsHandler getListenersExceptionsHandler();

	/**
	 * Registers a {@link IContinuousCompositeSelection}.
	 *
	 * @param observer The selection to register
	 */
	void register(IContinuousCompositeSelection observer);

	/**
	 * Unregisters a {@link IContinuousSelection}.
	 *
	 * @param selection The selection to not listen to
	 */
	void unregister(IContinuousSelection selection);

	/**
	 * Unregisters a {@link IContinuousCompositeSelection}.
	 *
	 * @param selection The selection to not listen to
	 */
	void unregister(IContinuousCompositeSelection selection);

	/**
	 *
	 * Inform listeners that a transaction started
	 *
	 * @param storeIds
	 * 		storeIds touched
	 * @param epoch
	 * 		epoch updated
	 * @param transaction
	 * 		information about the transaction
	 */
	void fireTransactionStarted(int[] storeIds, IEpoch epoch, ITransactionInformation transaction);

	/**
	 * Inform listeners about some rows being modified
	 *
	 * @param rows
	 * 		rows modified
	 * @param modified
	 */
	void fireUpdate(int[] rows, boolean modified);

	/**
	 * Inform listeners **after** some rows have been inserted
	 *
	 * @param rows
	 * 		rows inserted
	 * @param epoch
	 * 		newly applied epoch to stores
	 */
	void fireTransactionCommitted(int[] rows, IEpoch epoch);

	/**
	 * Inform listeners **after** a transaction have been rollbacked. For any
	 * row touched during the listeners should be informed at least once.
	 *
	 * @param rows
	 * 		rows inserted or modified
	 */
	void fireTransactionRolledback(int[] rows);

	/**
	 * A single abstract method, so a lambda can supply it.
	 */
	@FunctionalInterface
	interface ISelectionChangeListener {
		/**
		 * Takes no argument; a listener must query the selections itself to find out what changed.
		 */
		void onSelectionChanged();
	}
}
