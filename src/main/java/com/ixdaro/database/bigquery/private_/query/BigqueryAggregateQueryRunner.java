/*
 * Runs an aggregate query against a BigQuery data version, choosing between a single SQL query and
 * a multi-step plan. The constructor checks the query's fields against the version's schema.
 * withAcceptor then asks MultiStepQueryUtil whether several queries are needed and builds the
 * matching completion runner around an AggregateRunnableQuery that carries the query, operands,
 * optional timeout and size tracker. withTimeout hands this runner and the duration to a separate
 * wrapper, and getResultMetadata derives aggregations, dictionaries and group-by coordinates from
 * the query and version.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.query.multi.impl.BigqueryMultiStepAggQueryCompletionRunner;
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
 * Implementation of {@link AHasAggregatedRunnableQuery} for BigQuery.
 *
 * <p>Should not be used directly, use {@link IAggregateQueryBuilder} instead.
 */
public class BigqueryAggregateQueryRunner extends AHasAggregatedRunnableQuery {
    /** The targeted version of the data. */
    private final BigqueryDataVersion version;

    /**
     * Constructor.
     *
     * @param version the targeted version of the data
     * @param query the aggregate query
     * @param operands the parameters to the query
     */
    public BigqueryAggregateQueryRunner(
            BigqueryDataVersion version, AggregateQuery query, Map<String, Object> operands) {
        super(query, operands);
        this.version = version;
        // The check runs at construction, before any SQL is computed or any runner is built.
        checkAllFieldsHaveDictionary(query, this.version.getDatabaseSchema());
    }

    @Override
    public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
            IPartitionedAggregateResultAcceptor resultAcceptor) {
        // No timeout on this path: null travels down to the runnable query.
        return withAcceptor(resultAcceptor, null);
    }

    IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
            IPartitionedAggregateResultAcceptor resultAcceptor, Duration timeout) {
        // Both branches build a fresh runnable query per call; only the completion runner type
        // differs.
        return needMultipleQueries()
                ? multiStepQueryWithAcceptor(resultAcceptor, timeout)
                : singleQueryWithAcceptor(resultAcceptor, timeout);
    }

    @Override
    public IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout withTimeout(Duration duration) {
        return new BigqueryAggregateRunnableQueryWithTimeout(this, duration);
    }

    /**
     * Builds the SQL and its named parameters from the query, operands and optional timeout
     * without running anything.
     */
    public ComputedQueryWithNamedParameters extractSqlForTest(@Nullable Duration timeout) {
        final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(this.query, this.operands, timeout);
        return BigquerySqlUtil.compute(this.version, apiQuery);
    }

    @Override
    protected AggregateQueryResultMetadata getResultMetadata() {
        return buildMetadata(this.query, this.version);
    }

    private static AggregateQueryResultMetadata buildMetadata(
            final AggregateQuery query, final BigqueryDataVersion version) {
        // Dictionaries come from the whole query, while coordinates are resolved only for the
        // group-by fields of the base table.
        return new AggregateQueryResultMetadata(
                query.getAggregations(),
                IDictionaryResolver.resolveDictionaries(
                        query, DictionaryResolverUtil.fromVersion(version)),
                IDictionaryResolver.resolveCoordinates(
                        version.getDatabaseSchema(), query.getBaseTable(), query.getGroupByFields()));
    }

    private BigqueryAggregatedQueryCompletionRunner singleQueryWithAcceptor(
            IPartitionedAggregateResultAcceptor resultAcceptor, @Nullable final Duration timeout) {
        // Only the single-query path passes the acceptor through wrapAcceptorIfNecessary; the
        // multi-step runner receives it unchanged.
        return new BigqueryAggregatedQueryCompletionRunner(
                this.version,
                buildRunnableQuery(timeout),
                wrapAcceptorIfNecessary(resultAcceptor));
    }

    private BigqueryMultiStepAggQueryCompletionRunner multiStepQueryWithAcceptor(
            IPartitionedAggregateResultAcceptor resultAcceptor, @Nullable Duration timeout) {
        return new BigqueryMultiStepAggQueryCompletionRunner(
                this.version, buildRunnableQuery(timeout), resultAcceptor);
    }

    /**
     * Create a {@link AggregateRunnableQuery} with the given timeout.
     *
     * @param timeout optional timeout for the query
     * @return the BigQuery aggregate query
     */
    private AggregateRunnableQuery buildRunnableQuery(final Duration timeout) {
        // The last argument records whether the query tags mark this as a feeding query.
        return new AggregateRunnableQuery(
                this.query,
                this.operands,
                timeout,
                this.sizeTracker,
                QueryUtil.isFeedingQuery(this.query.getQueryTags()));
    }

    /**
     * Tells whether the user query requires more than one SQL query to complete.
     *
     * @return true if multiple queries are required to achieve the user query completion.
     */
    protected boolean needMultipleQueries() {
        // The decision depends on both the data version and the query, so the same query may take
        // different paths on different versions.
        return MultiStepQueryUtil.needMultipleQueries(this.version, this.query);
    }
}
