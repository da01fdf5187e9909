package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.private_.IDatastoreView;

import java.util.concurrent.TimeUnit;

/**
 * A version of {@link QueryRunner} that will timeout when the set time limit has
 * been reached.
 */
public class QueryRunnerWithTimeout extends AQueryRunnerWithTimeout {
	/**
	 * Creates a new version of {@link QueryRunner} with a timeout.
	 *
	 * @param underlying  The underlying runner.
	 * @param timeout     The timeout.
	 * @param timeoutUnit The time unit of the timeout.
	 */
	public QueryRunnerWithTimeout(QueryRunner underlying, long timeout, TimeUnit timeoutUnit) {
		super(underlying, timeout, timeoutUnit);
	}

	private QueryRunner getUnderlying() {
		// This cast holds because the only constructor here accepts a QueryRunner.
		return (QueryRunner) underlying;
	}

	/** {@inheritDoc} */
	@Override
	public IDatastoreView getView() {
		// View and store lookups go straight to the wrapped runner, with no timeout check in this
		// class.
		return getUnderlying().getView();
	}

	/** {@inheritDoc} */
	@Override
	public IStoreVersion getStore(String storeName) {
		return getUnderlying().getStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void flush() {}
}
