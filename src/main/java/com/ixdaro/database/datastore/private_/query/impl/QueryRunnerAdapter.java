/*
 * Runs list, distinct, get-by-key and aggregate queries against one datastore version, and answers
 * size and cardinality statistics about its tables. Raw queries are converted or handed to a
 * helper built from the datastore version, while recompilable queries are first recompiled against
 * that version's query manager and then bound to runners from the same version. The schema
 * description is used for validation and lookup checks, and the datastore version supplies stores,
 * dictionaries, query managers and runners; both are fixed at construction and read by the
 * anonymous builders returned here. Statistics combine per-partition sizes with per-partition
 * record counts.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.query.impl.DatastoreQueryHelper;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.impl.DatastoreVersion;
import com.ixdaro.database.datastore.private_.impl.StoreUtils;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.internal.DatabaseUtils;
import com.ixdaro.database.internal.query.ANeedValueAggregateQueryRunner;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilableAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilableDistinctQuery;
import com.ixdaro.database.internal.query.IRecompilableGetByKeyQuery;
import com.ixdaro.database.internal.query.IRecompilableListQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Datastore implementation of an {@link IInternalQueryRunner}.
 */
@RequiredArgsConstructor
public class QueryRunnerAdapter implements IInternalQueryRunner {

	/** Database schema. */
	private final IDatastoreSchemaDescription datastoreSchemaDescription;

	/** The underlying datastore. */
	private final DatastoreVersion datastoreVersion;

	/** {@inheritDoc} */
	@Override
	public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(final GetByKeyQuery query) {
		return new DatastoreGetByKeyQueryHelper(this.datastoreVersion).continueWithQuery(query);
	}

	/** {@inheritDoc} */
	@Override
	public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(final IRecompilableGetByKeyQuery query) {
		final DatastoreRecompilableGetByKeyQuery recompilableQuery = IInternalQueryRunner.cast(query, DatastoreRecompilableGetByKeyQuery.class);
		// Recompiling happens once, before any key is supplied, so all three key-taking methods
		// below use the query as recompiled for this version.
		recompilableQuery.recompile(this.datastoreVersion.getQueryManager());
		return new IGetByKeyQueryBuilder.INeedDictionarizedValues() {
			@Override
			public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final Object... key) {
				return DatastoreGetByKeyQueryRunner.fromKey(QueryRunnerAdapter.this.datastoreVersion, recompilableQuery, key);
			}

			@Override
			public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final List<Object> key) {
				// The list is turned into an array and routed through the varargs overload, so
				// both key forms end up in DatastoreGetByKeyQueryRunner.fromKey.
				return withKey(key.toArray());
			}

			@Override
			public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(final int[] key) {
				// An already dictionarized key is passed on as is, without conversion through
				// fromKey.
				return DatastoreGetByKeyQueryRunner.fromDictionarizedKey(QueryRunnerAdapter.this.datastoreVersion, recompilableQuery, key);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public IListQueryBuilder.IListQueryRunner listQuery(final InternalListQuery query) {
		// A new DatastoreQueryRunner is created on every call, so no runner state is shared
		// between list queries.
		final DatastoreQueryRunner queryRunner = new DatastoreQueryRunner(datastoreVersion);
		return queryRunner.listQuery(query);
	}

	/** {@inheritDoc} */
	@Override
	public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(final IRecompilableListQuery query) {
		final DatastoreQueryRunner queryRunner = new DatastoreQueryRunner(datastoreVersion);
		return queryRunner.listQuery(query);
	}

	/** {@inheritDoc} */
	@Override
	public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(final DistinctQuery distinctQuery) {
		// Validation against the schema description runs before conversion, so an invalid distinct
		// query fails before any runner is built.
		DatabaseUtils.checkQuery(distinctQuery, datastoreSchemaDescription);

		final IRecordQuery recordQuery = DatastoreDistinctQueryRunner.toRecordQuery(distinctQuery);
		// The result dictionaries are looked up from the same record query that is run, taken from
		// this version's datastore query manager.
		return DatastoreDistinctQueryRunner.toQueryRunner(
				datastoreVersion.getDatastoreQueryRunner(),
				recordQuery,
				datastoreVersion.getDatastoreQueryManager().getResultDictionaries(recordQuery));
	}

	/** {@inheritDoc} */
	@Override
	public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(final IRecompilableDistinctQuery query) {
		// The query is recompiled first, and only afterwards is its compiled query read and handed
		// to the prepared runner.
		query.recompile(datastoreVersion.getQueryManager());
		return DatastoreDistinctQueryRunner.toPreparedQueryRunner(
				datastoreVersion.getDatastoreQueryRunner(),
				IInternalQueryRunner.cast(query, DatastoreRecompilableDistinctQuery.class).getCompiledQuery());
	}

	/**
	 * Get the maximum partition id of the store on which the query is based.
	 *
	 * @param query A prepared aggregate query.
	 * @return The maximum partition id of the base store of the query.
	 */
	@Override
	public int getMaxPartitionId(final IPreparedAggregateQuery query) {
		// The partition bound comes from the store named by the query's base table in this
		// version's schema.
		final String storeName = query.getUnderlyingQuery().getBaseTable();
		return this.datastoreVersion.getSchema().getStore(storeName).getMaxPartitionId();
	}

	/** {@inheritDoc} */
	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(final AggregateQuery query) {
		// A raw aggregate query gets a new helper built from this version and its schema's query
		// metadata.
		return new DatastoreAggregateQueryHelper(
				this.datastoreVersion,
				this.datastoreVersion.getSchema().getQueryMetadata())
				.continueWithQuery(query);
	}

	/** {@inheritDoc} */
	@Override
	public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(final IPreparedAggregateQuery query) {
		// A prepared aggregate query is not recompiled here; its underlying query is kept, and a
		// helper is built only once parameter values are supplied through continueWith.
		return new ANeedValueAggregateQueryRunner(query.getUnderlyingQuery()) {
			/** {@inheritDoc} */
			@Override
			protected IAggregateQueryBuilder.IAggregateQueryRunner continueWith(final AggregateQuery query, final Map<String, Object> parameterValues) {
				// The schema and its metadata are read when continueWith runs, not when
				// aggregateQuery was called.
				return new DatastoreAggregateQueryHelper(
						QueryRunnerAdapter.this.datastoreVersion,
						QueryRunnerAdapter.this.datastoreVersion.getSchema().getQueryMetadata())
						.continueWithQuery(query, parameterValues);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(final IRecompilableAggregateQuery query) {
		final DatastoreRecompilableAggregateQuery recompilableQuery = IInternalQueryRunner.cast(query, DatastoreRecompilableAggregateQuery.class);
		// Recompiled once; both withoutParameters and withParameters build runners from this same
		// recompiled query.
		recompilableQuery.recompile(this.datastoreVersion.getQueryManager());
		return new IAggregateQueryBuilder.INeedValues<>() {
			@Override
			public IAggregateQueryBuilder.IAggregateQueryRunner withoutParameters() {
				return new DatastoreAggregateQueryRunner(QueryRunnerAdapter.this.datastoreVersion, recompilableQuery);
			}

			@Override
			public IAggregateQueryBuilder.IAggregateQueryRunner withParameters(final Map<String, Object> parameters) {
				// Parameters are applied as dynamic condition parameters on a freshly built
				// runner, so no two calls share a runner.
				return new DatastoreAggregateQueryRunner(QueryRunnerAdapter.this.datastoreVersion, recompilableQuery)
						.withDynamicConditionParameters(parameters);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public IStatisticsQueryRunner statistics() {
		return new IStatisticsQueryRunner() {

			@Override
			public long computeTableSize(String tableName) {
				// Throws if table doesn't exist
				QueryRunnerAdapter.this.datastoreSchemaDescription.getTable(tableName);
				// The table size is the sum of its partition sizes; for example partition sizes 3
				// and 5 give 8.
				return getTableStatistics(tableName).stream().mapToLong(PartitionStatistics::getSize).sum();
			}

			@Override
			public long estimateColumnCardinality(final StoreField tableField) {
				// Throws if table or field doesn't exist
				QueryRunnerAdapter.this.datastoreSchemaDescription.getField(tableField);

				// Try to get the size from the existing dictionaries
				final IDictionary<Object> dictionary = QueryRunnerAdapter.this.datastoreVersion.getSchema().getDictionaries().getDictionary(tableField);
				if (dictionary != null) {
					// When a dictionary exists for the field, its size is returned as the estimate
					// and no query is run.
					return dictionary.size();
				} else {
					// Did not hit a dictionary, make a query to compute the number of different values
					final Set<Object> members = DatastoreQueryHelper.selectDistinct(
							QueryRunnerAdapter.this.datastoreVersion,
							tableField.getStore(),
							tableField.getName());
					// The fallback collects every distinct value of the field into a set, so its
					// cost grows with the number of distinct values.
					return members.size();
				}
			}

			@Override
			public Map<String, List<PartitionStatistics>> getTablesStatistics() {
				// Builds one entry per table of the database schema, keyed by table name;
				// Collectors.toUnmodifiableMap throws on duplicate names or null values.
				return QueryRunnerAdapter.this
						.datastoreVersion
						.getDatabaseSchema()
						.getTables()
						.stream()
						.collect(Collectors.toUnmodifiableMap(IDataTable::getName, table -> getTableStatistics(table.getName())));
			}

			@Override
			public List<PartitionStatistics> getTableStatistics(String tableName) {
				IStoreVersion storeVersion = QueryRunnerAdapter.this.datastoreVersion.getSchema().getStore(tableName);
				// The sizes are ordered and as long as the number of partitions
				final long[] sizes = Arrays.stream(StoreUtils.getPartitionSizes(storeVersion)).asLongStream().toArray();
				// With maxPartitionId 3 the store must report exactly 4 sizes; any mismatch throws
				// instead of indexing sizes out of step with the partitions.
				if (sizes.length != storeVersion.getMaxPartitionId() + 1) {
					throw new IllegalStateException("Found " + sizes.length + " partition(s) but was expecting " + (storeVersion.getMaxPartitionId() + 1) + ".");
				}
				// Partitions are collected for ids up to maxPartitionId from the store's
				// getPartition.
				final List<IStorePartitionView> storePartitions = IDatastoreView.collectPartitions(storeVersion.getMaxPartitionId(), storeVersion::getPartition);
				// Each entry uses the partition id both as its id and as the index into sizes; for
				// example a partition with id 2 whose record list holds 11 entries gets sizes[2]
				// and a count of 10.
				return storePartitions.stream()
						.map(partition -> new PartitionStatistics(
								partition.getPartitionId(),
								// - maxPartitionId + 1 is the number of partitions,
								// - subtract -1 because there always is a first 'null' record
								sizes[partition.getPartitionId()],
								partition.getRecords().size() - 1L))
						.toList();
			}
		};
	}

}
