/*
 * Turns list, distinct, get-by-key and aggregate queries into prepared forms compiled against this
 * manager's query metadata and tagged with its schema version. Each prepare method wraps the
 * result of a compile step together with schemaVersion, and compile converts the query to a record
 * query where needed before compiling it. The recompile methods take an already prepared query,
 * pull out the query it was built from, and run that same compile step again. The schema
 * description and metadata are fixed at construction and shared by every path.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.private_.query.IOuterReferencePolicy;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.internal.DatabaseUtils;
import com.ixdaro.database.internal.query.AInternalQueryManager;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalPreparedDistinctQuery;
import com.ixdaro.database.internal.query.IInternalPreparedGetByKeyQuery;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.InternalListQuery;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Internal implementation of a {@link IInternalQueryManager}
 */
@RequiredArgsConstructor
public class QueryManagerAdapter extends AInternalQueryManager {

	/** The default policy for outer references. */
	public static final IOuterReferencePolicy DEFAULT_POLICY = new RecordQuery.AutoDetectOuterReference();

	/** The schema of the database this view is based on. */
	private final IDatastoreSchemaDescription databaseSchema;

	/** The metadata of the datastore schema. */
	private final IDatastoreSchemaQueryMetadata metadata;

	/** The version of the schema the queries are compiled against. */
	@Getter
	private final int schemaVersion;

	/** {@inheritDoc} */
	@Override
	protected IDatastoreSchemaDescription getDatabaseSchema() {
		return this.databaseSchema;
	}

	/** {@inheritDoc} */
	@Override
	public DatastoreRecompilableListQuery prepare(final InternalListQuery query) {
		// The compile argument is evaluated first, so any exception thrown while compiling
		// surfaces here before a recompilable wrapper exists.
		return new DatastoreRecompilableListQuery(this.schemaVersion, compile(query));
	}

	/**
	 * List queries go through the legacy runner's conversion to a record query, and unlike the
	 * distinct path no DatabaseUtils.checkQuery call is made first.
	 */
	private DatastorePreparedListQuery compile(final InternalListQuery query) {
		final IRecordQuery recordQuery = DatastoreListQueryRunnerLegacy.toRecordQuery(query);
		// The cast requires AQueryRunner.compile to return a CompiledQuery for a record query; any
		// other result type fails with a ClassCastException.
		return new DatastorePreparedListQuery((CompiledQuery) AQueryRunner.compile(this.metadata, recordQuery), query.toPublicListQuery());
	}

	/** {@inheritDoc} */
	@Override
	public DatastoreRecompilableDistinctQuery prepare(final DistinctQuery query) {
		return new DatastoreRecompilableDistinctQuery(this.schemaVersion, compile(query));
	}

	private DatastorePreparedDistinctQuery compile(final DistinctQuery query) {
		// The query is checked against the schema description before any conversion, so an invalid
		// distinct query fails before compiling starts.
		DatabaseUtils.checkQuery(query, databaseSchema);
		final IRecordQuery recordQuery = DatastoreDistinctQueryRunner.toRecordQuery(query);
		// The original DistinctQuery is stored in the prepared query so that recompile can later
		// fetch it and compile it again.
		return new DatastorePreparedDistinctQuery((CompiledQuery) AQueryRunner.compile(metadata, recordQuery), query);
	}

	/** {@inheritDoc} */
	@Override
	public DatastoreRecompilableGetByKeyQuery prepare(final GetByKeyQuery query) {
		return new DatastoreRecompilableGetByKeyQuery(this.schemaVersion, compile(query));
	}

	private DatastorePreparedGetByKeyQuery compile(final GetByKeyQuery query) {
		// Get-by-key queries skip the record query conversion and are compiled directly from the
		// metadata.
		return new DatastorePreparedGetByKeyQuery((CompiledGetByKey) CompiledGetByKey.compileGetByKeyQuery(metadata, query));
	}

	/** {@inheritDoc} */
	@Override
	public DatastoreRecompilableAggregateQuery prepare(final AggregateQuery query) {
		// Aggregate queries are built by a factory rather than by a private compile method, and
		// recompile calls that same factory.
		return new DatastoreRecompilableAggregateQuery(this.schemaVersion, DatastorePreparedAggregateQuery.create(query, this.metadata));
	}

	/** Compiles the query of the given prepared query again, against this manager's schema. */
	public DatastorePreparedListQuery recompile(final DatastorePreparedListQuery query) {
		// Only the freshly prepared query is returned; it is not wrapped again with a schema
		// version.
		return compile(query.getInternalListQuery());
	}

	public DatastorePreparedDistinctQuery recompile(final DatastorePreparedDistinctQuery query) {
		return compile(query.getUnderlyingQuery());
	}

	public DatastorePreparedGetByKeyQuery recompile(final DatastorePreparedGetByKeyQuery query) {
		return compile(query.getUnderlyingQuery());
	}

	public DatastorePreparedAggregateQuery recompile(final DatastorePreparedAggregateQuery query) {
		return DatastorePreparedAggregateQuery.create(query.getUnderlyingQuery(), this.metadata);
	}

	/** {@inheritDoc} */
	@Override
	public IInternalPreparedListQuery recompile(final IInternalPreparedListQuery query) {
		// The cast narrows the argument so that overload resolution picks the datastore-specific
		// recompile above instead of calling this method again.
		return recompile(IInternalQueryRunner.cast(query, DatastorePreparedListQuery.class));
	}

	/** {@inheritDoc} */
	@Override
	public IInternalPreparedDistinctQuery recompile(final IInternalPreparedDistinctQuery query) {
		return recompile(IInternalQueryRunner.cast(query, DatastorePreparedDistinctQuery.class));
	}

	/** {@inheritDoc} */
	@Override
	public IInternalPreparedGetByKeyQuery recompile(final IInternalPreparedGetByKeyQuery query) {
		return recompile(IInternalQueryRunner.cast(query, DatastorePreparedGetByKeyQuery.class));
	}

	/** {@inheritDoc} */
	@Override
	public IPreparedAggregateQuery recompile(final IPreparedAggregateQuery query) {
		return recompile(IInternalQueryRunner.cast(query, DatastorePreparedAggregateQuery.class));
	}

	/** {@inheritDoc} */
	@Override
	public IAggregateQueryBuilder aggregateQuery() {
		// Each call returns a new compiler sharing this manager's schema description and metadata.
		return new DatastoreAggregateQueryCompiler(databaseSchema, metadata);
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportCustomQueryPartitioning(String baseTable) {
		// Custom partitioning is reported as unsupported whatever base table is given.
		return false;
	}

}
