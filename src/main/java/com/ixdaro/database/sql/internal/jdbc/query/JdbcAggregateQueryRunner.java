/*
 * Runs an aggregate query against a JDBC data version by submitting a QueryTask to the connector
 * executor. The task turns the runnable query into SQL for the flavor and version, and runs it
 * into a result set holder. It then forks the flavor's parsing tasks, which feed the acceptor. A
 * timeout given through withTimeout reaches the package-private two-argument withAcceptor, where
 * it is put into the AggregateRunnableQuery. When the task completes, normally or exceptionally,
 * it closes the holder and ends the acceptor before its parent class handles completion.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.internal.ConnectorExecutorProvider;
import com.ixdaro.database.internal.query.AHasAggregatedRunnableQuery;
import com.ixdaro.database.internal.query.AWithTimeoutHasAggregatedRunnableQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.AggregateQueryResultMetadata;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.resolution.DictionaryResolverUtil;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Runs an aggregate query on a version of a JDBC database: one SQL query, whose result set the
 * flavor's parsing tasks read into the aggregate results given to the acceptor.
 */
public class JdbcAggregateQueryRunner extends AHasAggregatedRunnableQuery {

  /**
   * Supplies the configuration (flavor, connection holder), the schema and the time-travel
   * information used by the SQL, the connection and the result metadata.
   */
  private final JdbcDataVersion version;

  public JdbcAggregateQueryRunner(
      final JdbcDataVersion version, final AggregateQuery query, final Map<String, Object> operands) {
    super(query, operands);
    this.version = version;
    // The dictionary check runs at construction, before any runner stage is built or any task is
    // submitted.
    checkAllFieldsHaveDictionary(query, version.getDatabaseSchema());
  }

  @Override
  public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
      final IPartitionedAggregateResultAcceptor resultAcceptor) {
    // The public entry has no timeout, so it passes null down to the AggregateRunnableQuery.
    return withAcceptor(resultAcceptor, null);
  }

  IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
      final IPartitionedAggregateResultAcceptor resultAcceptor, @Nullable final Duration timeout) {
    // Built once per withAcceptor call and shared by run and runAsync; it carries the timeout
    // (null when none), the size tracker from the parent class, and whether the query tags mark a
    // feeding query.
    final AggregateRunnableQuery runnable = new AggregateRunnableQuery(
        query, operands, timeout, sizeTracker, QueryUtil.isFeedingQuery(query.getQueryTags()));
    // The task gets the acceptor returned by the parent class's wrapAcceptorIfNecessary, not
    // necessarily the caller's own.
    final IPartitionedAggregateResultAcceptor acceptor = wrapAcceptorIfNecessary(resultAcceptor);
    return new IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor() {
      @Override
      public ICompletionSync run() {
        // DatabaseQueryUtil receives a task factory rather than a task, so the QueryTask is built
        // against the parent it supplies, and it is submitted through the connector executor.
        return DatabaseQueryUtil.runQueryInThreadAndBlock(
            parent -> new QueryTask(parent, runnable, acceptor),
            ConnectorExecutorProvider.INSTANCE::submitTask);
      }

      @Override
      public void runAsync(final CountedCompleter<?> parent) {
        // The parent's pending count goes up before submitting, so the parent cannot complete
        // before this task does; the task's own completion brings it back down through the
        // CountedCompleter chain.
        parent.addToPendingCount(1);
        ConnectorExecutorProvider.INSTANCE.submitTask(new QueryTask(parent, runnable, acceptor));
      }
    };
  }

  @Override
  public IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout withTimeout(final Duration duration) {
    return new AWithTimeoutHasAggregatedRunnableQuery<>(this, duration) {
      @Override
      public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
          final IPartitionedAggregateResultAcceptor resultAcceptor) {
        // Sends the acceptor and the timeout held by AWithTimeoutHasAggregatedRunnableQuery back
        // to this runner's two-argument withAcceptor.
        return underlying.withAcceptor(resultAcceptor, timeout);
      }
    };
  }

  @Override
  protected AggregateQueryResultMetadata getResultMetadata() {
    // Pairs the aggregations with dictionaries resolved against this version, and with the
    // coordinates of the group-by fields on the base table.
    return new AggregateQueryResultMetadata(
        query.getAggregations(),
        IDictionaryResolver.resolveDictionaries(query, DictionaryResolverUtil.fromVersion(version)),
        IDictionaryResolver.resolveCoordinates(
            version.getDatabaseSchema(), query.getBaseTable(), query.getGroupByFields()));
  }

  /** Runs the SQL query, then forks the tasks reading its result set. */
  private final class QueryTask extends CancellableCountedCompleter<Void> {

    private static final long serialVersionUID = 1L;

    private final transient AggregateRunnableQuery runnable;
    private final transient IPartitionedAggregateResultAcceptor acceptor;
    /**
     * Set in computeSafely only once the SQL has run; it stays null if computing or running the
     * SQL throws first, which is why exceptional completion checks it.
     */
    private transient ResultSetHolder holder;

    QueryTask(
        final CountedCompleter<?> parent,
        final AggregateRunnableQuery runnable,
        final IPartitionedAggregateResultAcceptor acceptor) {
      super(parent);
      this.runnable = runnable;
      this.acceptor = acceptor;
    }

    @Override
    protected void computeSafely() {
      final AJdbcConfiguration<?> configuration = version.getConfiguration();
      // The SQL comes from the runnable's unified query, written for the configured flavor at this
      // version's time travel.
      final ComputedQueryWithPositionalParameters computed = JdbcQueryComputer
          .createComputer(configuration.getSqlFlavor(), version, runnable.toUnifiedApiQuery())
          .compute();
      // The SQL text is taken once here; the parsing tasks get it through a supplier for their log
      // messages.
      final String sql = computed.getQuery().getSql();
      // From here the holder owns the open result set, and both completion paths must close it.
      holder = JdbcQueryUtil.runQuery(
          JdbcQueryUtil.buildQueryWorkerFactory(configuration),
          configuration.getConnectionHolder(),
          computed.getQuery());
      // The flavor decides how many tasks read the result set; JdbcParsingTaskFactory, for one,
      // returns a single task. Each task gets this task as parent and one shared stats object.
      final List<ResultSetConversionTask> tasks = configuration.getSqlFlavor()
          .parsingTaskFactory(new GenericResultSetReaderFactory(configuration.getSqlFlavor()))
          .buildParsingTasks(this, acceptor, holder, computed.getResultModel(), runnable,
              () -> sql, new AggregateQueryResultStats());
      // The pending count is raised by the number of tasks before any fork, so a fast child cannot
      // bring it to zero while others are still unforked.
      addToPendingCount(tasks.size());
      tasks.forEach(ResultSetConversionTask::fork);
    }

    @Override
    protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
      // The holder is closed before the acceptor is told the result is complete.
      holder.close();
      acceptor.complete();
      super.onRegularCompletion(caller);
    }

    @Override
    public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
      // A null holder means the failure came before the query ran, so there is nothing to close.
      if (holder != null) {
        holder.closeIfNotClosed();
      }
      acceptor.completeExceptionally(ex);
      return super.onExceptionalCompletion(ex, caller);
    }
  }
}
