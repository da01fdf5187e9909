/*
 * Adapts the datastore's internal IQueryRunner chain to the public list-query builder interfaces,
 * for both plain list queries and compiled prepared queries. A plain query is turned into a
 * RecordQuery and handed to IQueryRunner.forQuery. A prepared query is narrowed to ICompiledQuery,
 * and its named parameters are validated before they are bound. Each adapter wraps one underlying
 * runner step; withDictionarizedValues and withTimeout return a new adapter around the next step,
 * so callers chain builder calls and finish with run, runCurrentThread or an acceptor. Acceptor
 * builders only pick the underlying runner when run or runAsync is called.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryBuilderWithAcceptor;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryRunner;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryRunnerWithTimeout;
import com.ixdaro.database.api.query.IListQueryBuilder.INeedValues;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.IQueryRunner;
import com.ixdaro.database.datastore.private_.query.IQueryRunner.ICompletionRunner;
import com.ixdaro.database.datastore.private_.query.IQueryRunner.IHasRunnableQuery;
import com.ixdaro.database.datastore.private_.query.IQueryRunner.ITimeoutCursorRunner;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.internal.query.ConditionCompilerUtils;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.records.api.ICursor;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;

public class DatastoreListQueryRunnerLegacy {

  private DatastoreListQueryRunnerLegacy() {
    // utility only
  }

  /**
   * Converts to the internal form first, so both overloads build the RecordQuery in one place.
   */
  public static IRecordQuery toRecordQuery(final ListQuery query) {
    return toRecordQuery(InternalListQuery.fromPublicListQuery(query));
  }

  /**
   * Copies base table, condition, fields and limit from the query and always uses
   * QueryManagerAdapter.DEFAULT_POLICY, so this path gives the caller no way to choose a policy.
   */
  public static IRecordQuery toRecordQuery(final InternalListQuery query) {
    return new RecordQuery(
        query.getBaseTable(),
        query.getCondition(),
        query.getFields(),
        QueryManagerAdapter.DEFAULT_POLICY,
        query.getLimit());
  }

  @SuppressWarnings("unchecked")
  protected static IListQueryRunner toRunner(
      final IQueryRunner queryRunner, final InternalListQuery query) {
    // The runner that forQuery returns for a RecordQuery is wrapped directly as the runnable
    // query, with no withoutParameters step, unlike the compiled path below.
    return new ListQueryRunnerAdapter(queryRunner.forQuery(toRecordQuery(query)));
  }

  /**
   * Creates a ListQuery query builder for a {@link IPreparedListQuery}.
   *
   * @param queryRunner underlying query runner
   * @param query prepared query
   * @return query builder used to set parameters and run the {@link IPreparedListQuery}.
   */
  @SuppressWarnings("unchecked")
  protected static INeedValues<IListQueryRunner> toPreparedQueryBuilder(
      final IQueryRunner queryRunner, final IPreparedListQuery query) {
    // The prepared query has to be an ICompiledQuery for this runner; IInternalQueryRunner.cast
    // does that narrowing.
    final ICompiledQuery internalQuery = IInternalQueryRunner.cast(query, ICompiledQuery.class);
    return new CompiledListQueryRunnerAdapter(queryRunner, internalQuery);
  }

  /**
   * Each binding call builds a fresh chain from forQuery, so one adapter can be used for several
   * parameter sets without them affecting each other.
   */
  static class CompiledListQueryRunnerAdapter implements INeedValues<IListQueryRunner> {
    private final IQueryRunner queryRunner;
    private final ICompiledQuery datastoreQuery;

    protected CompiledListQueryRunnerAdapter(
        final IQueryRunner queryRunner, final ICompiledQuery datastoreQuery) {
      this.queryRunner = queryRunner;
      this.datastoreQuery = datastoreQuery;
    }

    @Override
    public IListQueryRunner withoutParameters() {
      return new ListQueryRunnerAdapter(queryRunner.forQuery(datastoreQuery).withoutParameters());
    }

    @Override
    public IListQueryRunner withParameters(final Map<String, Object> parameters) {
      // Validation runs before forQuery is called, and it checks against the condition of the
      // originating query rather than the compiled one.
      ConditionCompilerUtils.validatePreparedQueriesNamedParameters(
          datastoreQuery.getOriginatingQuery().getCondition(), parameters);
      return new ListQueryRunnerAdapter(
          queryRunner.forQuery(datastoreQuery).withParameters(parameters));
    }
  }

  /**
   * Wraps a runner that already carries a timeout; run passes on any TimeoutException from the
   * underlying runner.
   */
  @AllArgsConstructor
  static class ListQueryRunnerWithTimeoutAdapter implements IListQueryRunnerWithTimeout {
    private final ITimeoutCursorRunner underlying;

    @Override
    public IListQueryRunnerWithTimeout withDictionarizedValues() {
      // Returns a new adapter instead of changing this one, so an earlier reference keeps its
      // non-dictionarized runner.
      return new ListQueryRunnerWithTimeoutAdapter(underlying.withDictionarizedValues());
    }

    @Override
    public ICursor run() throws TimeoutException {
      return underlying.run();
    }

    @Override
    public IListQueryBuilderWithAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
      // The builder only records the dictionarized choice and applies it when run or runAsync is
      // called, so withDictionarizedValues may come after withAcceptor.
      return new IListQueryBuilderWithAcceptor() {

        // Per-builder flag; once set it cannot be cleared, and setting it twice has the same
        // effect as once.
        private boolean dictionarizedValues = false;

        @Override
        public IListQueryBuilderWithAcceptor withDictionarizedValues() {
          this.dictionarizedValues = true;
          return this;
        }

        // Called on every run or runAsync, so each execution gets its own ICompletionRunner built
        // from the current flag.
        private ICompletionRunner createRunner() {
          final ITimeoutCursorRunner next =
              this.dictionarizedValues
                  ? ListQueryRunnerWithTimeoutAdapter.this.underlying.withDictionarizedValues()
                  : ListQueryRunnerWithTimeoutAdapter.this.underlying;

          return next.withAcceptor(acceptor);
        }

        @Override
        public ICompletionSync run() {
          return createRunner().run();
        }

        @Override
        public void runAsync(CountedCompleter<?> completer) {
          createRunner().runAsync(completer);
        }
      };
    }
  }

  /**
   * Wraps the step before any timeout is set; withTimeout moves the chain over to
   * ListQueryRunnerWithTimeoutAdapter.
   */
  @AllArgsConstructor
  static class ListQueryRunnerAdapter implements IListQueryRunner {
    private final IHasRunnableQuery underlying;

    @Override
    public IListQueryRunner withDictionarizedValues() {
      return new ListQueryRunnerAdapter(underlying.withDictionarizedValues());
    }

    @Override
    public IListQueryRunnerWithTimeout withTimeout(Duration duration) {
      // Duration.toMillis truncates, so sub-millisecond parts are dropped; for example 1500
      // microseconds becomes 1 ms.
      return new ListQueryRunnerWithTimeoutAdapter(
          underlying.withTimeout(duration.toMillis(), TimeUnit.MILLISECONDS));
    }

    @Override
    public ICursor runCurrentThread() {
      return underlying.onCurrentThread().run();
    }

    @Override
    public ICursor run() {
      return underlying.run();
    }

    @Override
    public IListQueryBuilderWithAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
      // Same deferred flag handling as the timeout adapter's acceptor builder, but over
      // IHasRunnableQuery, so no timeout is set on this path.
      return new IListQueryBuilderWithAcceptor() {

        private boolean dictionarizedValues = false;

        @Override
        public IListQueryBuilderWithAcceptor withDictionarizedValues() {
          this.dictionarizedValues = true;
          return this;
        }

        private ICompletionRunner createRunner() {
          final IHasRunnableQuery next =
              this.dictionarizedValues
                  ? ListQueryRunnerAdapter.this.underlying.withDictionarizedValues()
                  : ListQueryRunnerAdapter.this.underlying;

          return next.withAcceptor(acceptor);
        }

        @Override
        public void runAsync(CountedCompleter<?> completer) {
          createRunner().runAsync(completer);
        }

        @Override
        public ICompletionSync run() {
          return createRunner().run();
        }
      };
    }
  }
}
