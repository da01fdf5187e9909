package com.ixdaro.database.datastore.internal.selection;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * A selection with listening capability.
 */
public interface IContinuousSelection {

	/** @return The elemental selection upon which this client selection is defined. */
	public ISelection getSelection();

	/** @return {@link IRecordFormat} of this selection */
	public IRecordFormat getRecordFormat();

	/** @return selection base store id */
	public int getBaseStoreId();

	/**
	 * Notifies the selection that it is about to be listened the selection can do any optimization knowing it will be
	 * used only for read.
	 */
	void isReadyForListen();

	/**
	 * Adds an {@link ISelectionListener} to the selection that is currently being listened to the events happening on
	 * the selection.
	 *
	 * <p>Like {@link #addListener(ISelectionListener, boolean)} with {@code dictionarizedListStream} at {@code
	 * true}.
	 *
	 * @param listener The listener to add
	 * @throws NullPointerException if listener is <code>null</code>
	 */
	default void addListener(final ISelectionListener listener) throws NullPointerException {
		// Forwards with dictionarizedStream set to true. A null listener is passed on unchanged,
		// so the NullPointerException documented here comes from the two-argument overload.
		this.addListener(listener, true);
	}

	/**
	 * Adds an {@link ISelectionListener} filtered on a particular {@code condition}.
	 *
	 * <p>Like {@link #addListener(ISelectionListener, ICondition, boolean)} with {@code dictionarizedStream} at
	 * {@code true}.
	 *
	 * @param listener The {@link ISelectionListener} to add.
	 * @param condition the condition to filter updates
	 * @throws NullPointerException if listener is <code>null</code>
	 * @see #addListener(ISelectionListener, ICondition, boolean)
	 */
	default void addListener(final ISelectionListener listener, final ICondition condition)
			throws NullPointerException {
		// The condition is passed through as given, with dictionarizedStream forced to true. The
		// null check on the listener is left to the three-argument overload.
		addListener(listener, condition, true);
	}

	/**
	 * Adds an {@link ISelectionListener} filtered on a particular {@code condition} and under a particular
	 * {@code branch}.
	 *
	 * <p>Like {@link #addListener(ISelectionListener, ICondition, String, boolean)} with {@code dictionarizedStream}
	 * at {@code true}.
	 *
	 * @param listener The {@link ISelectionListener} to add.
	 * @param condition the condition to filter updates
	 * @param branch the branch on which preparing the snapshot
	 * @throws NullPointerException if listener is <code>null</code>
	 * @see #addListener(ISelectionListener, ICondition, String, boolean)
	 */
	default void addListener(final ISelectionListener listener, final ICondition condition, final String branch)
			throws NullPointerException {
		// The condition and branch are passed through unchanged, with dictionarizedStream forced
		// to true. The branch only decides where the snapshot is prepared.
		addListener(listener, condition, branch, true);
	}

	/**
	 * Adds an {@link ISelectionListener} to the selection that is currently being listened to the events happening on
	 * the selection. If the client selection is not ready to listen (i.e.: {@link #isReadyForListen()} has not been
	 * called before), then this method will trigger {@link #isReadyForListen()} in order to ensure listenability.
	 *
	 * @param listener The listener to add
	 * @param dictionarizedStream Whether to stream changes using the dictionarized values in the record.
	 * @throws NullPointerException if listener is <code>null</code>
	 */
	public void addListener(final ISelectionListener listener, final boolean dictionarizedStream)
			throws NullPointerException;

	/**
	 * Adds an {@link ISelectionListener} to the selection that is currently being listened to the events happening on
	 * the selection. If the client selection is not ready to listen (i.e.: {@link #isReadyForListen()} has not been
	 * called before), then this method will trigger {@link #isReadyForListen()} in order to ensure listenability.
	 *
	 * @param listener The listener to add
	 * @param condition the condition to filter updates
	 * @param dictionarizedStream Whether to stream changes using the dictionarized values in the record.
	 * @throws NullPointerException if listener is <code>null</code>
	 */
	public void addListener(final ISelectionListener listener, final ICondition condition, final boolean dictionarizedStream)
			throws NullPointerException;

	/**
	 * Adds an {@link ISelectionListener} to the selection that is currently being listened to the events happening on
	 * the selection. If the client selection is not ready to listen (i.e.: {@link #isReadyForListen()} has not been
	 * called before), then this method will trigger {@link #isReadyForListen()} in order to ensure listenability.
	 *
	 * @param listener The listener to add
	 * @param condition the condition to filter updates
	 * @param branch the branch on which preparing the snapshot
	 * @param dictionarizedStream Whether to stream changes using the dictionarized values in the record.
	 * @throws NullPointerException if listener is <code>null</code>
	 */
	public void addListener(final ISelectionListener listener, final ICondition condition, final String branch, final boolean dictionarizedStream)
			throws NullPointerException;

	/**
	 * Removes a {@link ISelectionListener listener} from the selection.
	 *
	 * @param listener The listener to remove
	 * @throws NullPointerException if listener is <code>null</code>
	 */
	public void removeListener(final ISelectionListener listener) throws NullPointerException;

	/** @return map from {@link ILocation}s to the concrete {@link IDictionary}s to use to dictionarize them. */
	public IDictionaryProvider getDictionaries();

	/**
	 * Indicates that the execution of this query has been stopped. Any further transaction will not trigger any event
	 * to this query callback listener.
	 */
	public void stop();
}
