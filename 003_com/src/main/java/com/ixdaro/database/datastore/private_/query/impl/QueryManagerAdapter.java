package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.private_.query.IOuterReferencePolicy;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.internal.DatabaseUtils;
import com.ixdaro.database.internal.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.ADistinctQueryBuilder;
import com.ixdaro.database.internal.query.AGetByKeyQueryCompiler;
import com.ixdaro.database.internal.query.AListQueryCompiler;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalListQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.InternalListQuery;

import lombok.RequiredArgsConstructor;

/**
 * Internal implementation of a {@link IInternalQueryManager}
 */
@RequiredArgsConstructor
public class QueryManagerAdapter implements IInternalQueryManager {

	/** The default policy for outer references. */
	public static final IOuterReferencePolicy DEFAULT_POLICY = new RecordQuery.AutoDetectOuterReference();

	/** The schema of the database this view is based on. */
	private final IDatastoreSchemaDescription databaseSchema;

	/** The metadata of the datastore schema. */
	private final IDatastoreSchemaQueryMetadata metadata;

	/** {@inheritDoc} */
	@Override
	public IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery() {
		// The anonymous compiler sends compilation back to this manager's prepare overload, so
		// queries built here and queries passed to prepare directly take the same path.
		return new AGetByKeyQueryCompiler(databaseSchema) {
			@Override
			protected IPreparedGetByKeyQuery compileQuery(final GetByKeyQuery query) {
				return QueryManagerAdapter.this.prepare(query);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public IInternalListQueryBuilder listQuery() {
		return new AListQueryCompiler(databaseSchema) {
			@Override
			protected IInternalPreparedListQuery compileQuery(final InternalListQuery query) {
				return QueryManagerAdapter.this.prepare(query);
			}
		};
	}

	@Override
	public IDistinctQueryBuilder distinctQuery() {
		return new ADistinctQueryBuilder(databaseSchema) {
			@Override
			protected IPreparedDistinctQuery compileQuery(final DistinctQuery query) {
				return QueryManagerAdapter.this.prepare(query);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public IInternalPreparedListQuery prepare(final InternalListQuery query) {
		// List queries are turned into the legacy record-query form, then compiled against this
		// manager's schema metadata.
		final IRecordQuery recordQuery = DatastoreListQueryRunnerLegacy.toRecordQuery(query);
		return AQueryRunner.compile(this.metadata, recordQuery);
	}

	/** {@inheritDoc} */
	@Override
	public IPreparedDistinctQuery prepare(final DistinctQuery query) {
		// The query is checked against the schema before conversion, so an invalid distinct query
		// fails before any record query is built.
		DatabaseUtils.checkQuery(query, databaseSchema);
		final IRecordQuery recordQuery = DatastoreDistinctQueryRunner.toRecordQuery(query);
		return AQueryRunner.compile(metadata, recordQuery);
	}

	/** {@inheritDoc} */
	@Override
	public IPreparedGetByKeyQuery prepare(final GetByKeyQuery query) {
		// Get-by-key queries skip the record-query conversion and compile straight from the
		// metadata.
		return CompiledGetByKey.compileGetByKeyQuery(metadata, query);
	}

	/** {@inheritDoc} */
	@Override
	public IAggregateQueryBuilder aggregateQuery() {
		// Each call returns a new compiler bound to this manager's schema and metadata.
		return new DatastoreAggregateQueryCompiler(databaseSchema, metadata);
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportCustomQueryPartitioning(String baseTable) {
		// This is false for every table name, so callers never get custom partitioning from this
		// manager.
		return false;
	}

}
