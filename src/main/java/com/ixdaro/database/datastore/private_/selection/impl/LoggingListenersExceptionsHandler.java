package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A default implementation of {@link IListenersExceptionsHandler} that uses a {@link Logger}.
 */
public class LoggingListenersExceptionsHandler
		implements IListenersExceptionsHandler {

	/**
	 * Default version.
	 */
	public static final LoggingListenersExceptionsHandler DEFAULT =
			new LoggingListenersExceptionsHandler(AsyncContinuousCompositeSelection.LOGGER);

	/**
	 * The logger that should be used to print listeners failures.
	 */
	protected final Logger logger;

	/**
	 * Constructor.
	 *
	 * @param logger The logger that should be used to print listeners failures.
	 */
	public LoggingListenersExceptionsHandler(final Logger logger) {
		// The DEFAULT instance logs through AsyncContinuousCompositeSelection.LOGGER.
		super();
		this.logger = logger;
	}

	/**
	 * {@inheritDoc}.
	 * This implementation delegates to its {@link #logger}
	 * @param listener The listener which called back failed
	 * @param ex The exception thrown
	 */
	@Override
	public void handle(final IAsyncCompositeSelectionListener listener, final Throwable ex) {
		// The failure is only logged at SEVERE level. It is not rethrown, so the caller continues.
		this.logger.log(Level.SEVERE, "Could not forward message to listener " + listener + ".", ex);
	}
}
