package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.ExceptionInterruptor;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;

import java.util.concurrent.CountedCompleter;

/**
 * Default completer for Queries.
 */
public class QueryPartitionTaskCompleter extends CompletionSync {

	/** Serial version ID. */
	private static final long serialVersionUID = 3523017421939968506L;

	/** The {@link IPartitionedResultAcceptor} used to collect the results. */
	protected final IPartitionedResultAcceptor resultAcceptor;

	/**
	 * Constructor.
	 *
	 * @param resultAcceptor {@link IPartitionedResultAcceptor} used to collect the results
	 */
	public QueryPartitionTaskCompleter(final IPartitionedResultAcceptor resultAcceptor) {
		this.resultAcceptor = resultAcceptor;
	}

	/**
	 * Constructor.
	 *
	 * @param resultAcceptor {@link IPartitionedResultAcceptor} used to collect the results
	 * @param interruptor    {@link ExceptionInterruptor} used to interrupt the task in case of exception in one
	 */
	public QueryPartitionTaskCompleter(IPartitionedResultAcceptor resultAcceptor, ExceptionInterruptor interruptor) {
		super(interruptor);
		this.resultAcceptor = resultAcceptor;
	}

	/**
	 * Constructor.
	 *
	 * @param caller         The parent used to determine when the task is completed
	 * @param resultAcceptor {@link IPartitionedResultAcceptor} used to collect the results
	 */
	public QueryPartitionTaskCompleter(CountedCompleter<?> caller, final IPartitionedResultAcceptor resultAcceptor) {
		super(caller);
		this.resultAcceptor = resultAcceptor;
	}

	/** {@inheritDoc} */
	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		try {
			// The parent's completion runs first, so the acceptor is completed only after it
			// succeeds.
			super.onRegularCompletion(caller);
			this.resultAcceptor.complete();
		} catch (final Throwable t) {
			this.resultAcceptor.completeExceptionally(t);
			throw t;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		this.resultAcceptor.completeExceptionally(ex);
		// Returning true follows the CountedCompleter contract and lets the exception also
		// propagate to this task's own completer.
		return true;
	}

}
