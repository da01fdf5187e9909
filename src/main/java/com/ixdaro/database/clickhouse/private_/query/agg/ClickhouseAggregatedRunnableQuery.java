package com.ixdaro.database.clickhouse.private_.query.agg;

import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryComputer;
import com.ixdaro.database.clickhouse.private_.query.multi.impl.ClickhouseMultiStepAggQueryCompletionRunner;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.query.AHasAggregatedRunnableQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.AggregateQueryResultMetadata;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.database.sql.internal.query.resolution.DictionaryResolverUtil;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;

/**
 * Implementation of {@link AHasAggregatedRunnableQuery} for Clickhouse.
 *
 */
public class ClickhouseAggregatedRunnableQuery extends AHasAggregatedRunnableQuery {

	/** The database version. */
	private final ClickhouseDataVersion version;

	/**
	 * Constructor.
	 *
	 * @param version    The database version.
	 * @param query      Main query to run.
	 * @param operands   operands of the query.
	 */
	public ClickhouseAggregatedRunnableQuery(
			final ClickhouseDataVersion version,
			final AggregateQuery query,
			final Map<String, Object> operands
	) {
		super(query, operands);
		this.version = version;
		// The check runs at construction, so every runner later built from this object starts from
		// a query that has already passed it.
		checkAllFieldsHaveDictionary(query, version.getDatabaseSchema());
	}

	/**
	 * Compute the given query to get the SQL query.
	 * To use ONLY to check what queries would be sent by a query.
	 *
	 * @return The computed SQL query.
	 */
	public ComputedQueryWithNamedParameters extractSqlForTest() {
		// This is only for inspecting generated SQL; it builds the query without running it or
		// attaching an acceptor.
		final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(
				this.query,
				this.operands,
				null
		);

		return ClickhouseQueryComputer.buildComputer(this.version, apiQuery).compute();
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor) {
		// The public entry point runs without a timeout; only the timeout wrapper supplies one
		// through the package-private overload.
		return withAcceptor(resultAcceptor, null);
	}

	IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor, @Nullable Duration timeout) {
		// The single or multi-step choice is re-evaluated each time an acceptor is attached. Both
		// paths get the same runnable query and wrapped acceptor.
		return this.needMultipleQueries() ?
				multiStepQueryWithAcceptor(resultAcceptor, timeout) :
				singleQueryWithAcceptor(resultAcceptor, timeout);
	}

	/**
	 * Returns {@code true} if the query is complex enough to require multiple DBVS queries to compute the result.
	 *
	 * @return {@code true} if and only if the query must be run as a multi-step query.
	 */
	protected boolean needMultipleQueries() {
		return MultiStepQueryUtil.needMultipleQueries(this.version, this.query);
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout withTimeout(Duration duration) {
		return new ClickhouseAggregateRunnableQueryWithTimeout(this, duration);
	}

	private IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor multiStepQueryWithAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor, @Nullable Duration timeout) {
		return new ClickhouseMultiStepAggQueryCompletionRunner(this.version, buildRunnableQuery(timeout), wrapAcceptorIfNecessary(resultAcceptor));
	}

	private ClickhouseAggregatedQueryCompletionRunner singleQueryWithAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor, @Nullable Duration timeout) {
		return new ClickhouseAggregatedQueryCompletionRunner(this.version, buildRunnableQuery(timeout), wrapAcceptorIfNecessary(resultAcceptor));
	}

	/**
	 * A null timeout is passed through unchanged to the runnable query.
	 */
	private AggregateRunnableQuery buildRunnableQuery(Duration timeout) {
		return new AggregateRunnableQuery(
				this.query,
				this.operands,
				timeout,
				this.sizeTracker,
				QueryUtil.isFeedingQuery(this.query.getQueryTags())
		);
	}

	@Override
	protected AggregateQueryResultMetadata getResultMetadata() {
		return buildMetadata(this.query, this.version);
	}

	/**
	 * The metadata combines the requested aggregations, the dictionaries resolved for this
	 * version, and the coordinates of the group-by fields on the base table.
	 */
	private static AggregateQueryResultMetadata buildMetadata(AggregateQuery query, ClickhouseDataVersion version) {
		return new AggregateQueryResultMetadata(
				query.getAggregations(),
				IDictionaryResolver.resolveDictionaries(
						query,
						DictionaryResolverUtil.fromVersion(version)
				),
				IDictionaryResolver.resolveCoordinates(
						version.getDatabaseSchema(),
						query.getBaseTable(),
						query.getGroupByFields()
				)
		);
	}

}
