package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.query.IQueryRunner;

import java.util.concurrent.TimeUnit;

/**
 * Simple implementation of {@link IQueryRunner}.
 */
public class QueryRunner extends AQueryRunner {

	/** The underlying datastore schema. */
	protected final IDatastoreSchemaVersion schema;

	/**
	 * Constructor.
	 *
	 * @param schema The underlying datastore schema.
	 */
	public QueryRunner(final IDatastoreSchemaVersion schema) {
		// Query metadata comes from the same schema version that getView returns, so compiled
		// queries match the data they run on.
		super(schema.getQueryMetadata());
		this.schema = schema;
	}

	/** {@inheritDoc} */
	@Override
	public IDatastoreView getView() {
		return this.schema;
	}

	/** {@inheritDoc} */
	@Override
	public IStoreVersion getStore(final String storeName) {
		return schema.getStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	protected QueryRunner spawn() {
		// The spawned runner wraps the same schema version, so it reads the same data as this one.
		return new QueryRunner(schema);
	}

	/** {@inheritDoc} */
	@Override
	public void flush() {
		// No client resources to close
	}

	/**
	 * Creates a {@link IQueryRunner.ITimeoutCursorRunner} version of this {@link IQueryRunner} with a timeout.
	 *
	 * @param timeout     The timeout.
	 * @param timeoutUnit The time unit of the timeout.
	 * @return The {@link IQueryRunner.ITimeoutCursorRunner}.
	 */
	@Override
	public IQueryRunner.ITimeoutCursorRunner withTimeout(final long timeout, final TimeUnit timeoutUnit) {
		// The returned wrapper sends view and store lookups back to this runner.
		return new QueryRunnerWithTimeout(this, timeout, timeoutUnit);
	}
}
