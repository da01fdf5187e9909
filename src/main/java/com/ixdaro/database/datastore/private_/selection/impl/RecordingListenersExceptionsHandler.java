package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An {@link IListenersExceptionsHandler} that records all exceptions given to it by the listeners and
 * exposes them.
 */
public class RecordingListenersExceptionsHandler implements IListenersExceptionsHandler {

	/**
	 * The list of exception seen by the handler.
	 */
	public final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());

	/**
	 * The list is synchronized so handle may be called from several threads at once. Iterating
	 * over errors still requires locking on the list.
	 */
	@Override
	public void handle(final IAsyncCompositeSelectionListener listener, final Throwable ex) {
		this.errors.add(ex);
	}
}
