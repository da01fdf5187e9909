package com.ixdaro.database.datastore.internal.selection.impl;

import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;

/**
 * An implementation of {@link IListenersExceptionsHandler} used in unit tests. Exceptions are not allowed during
 * tests. We wrap them to better identify the cause of the exception.
 *
 */
public class UnitTestListenersExceptionsHandler implements IListenersExceptionsHandler {

	@Override
	public void handle(final IAsyncCompositeSelectionListener listener, final Throwable ex) {
		// An AssertionError is an Error, so catch blocks for Exception let it through. The
		// listener is named in the message, and the original throwable is kept as the cause.
		throw new AssertionError("Datastore Selection listener failed: " + listener, ex);
	}

}
