/*
 * Serves the query kinds of the SQL runner on a JDBC data version. Aggregate queries go to
 * JdbcAggregateQueryRunner. List, distinct and get-by-key queries, and the statistics, end in run,
 * which computes the SQL, executes it and reads every row into memory before returning. List and
 * distinct runners wrap those rows in a JdbcRowsCursor built with a plain record format. Their
 * acceptor stages hand the cursor over on the calling thread, and asking for dictionarized values
 * throws. The statistics treat each table as a single partition.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ASqlQueryRunner;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.SqlAggregationSpec;
import com.ixdaro.database.sql.internal.query.SqlSelectQuery;
import com.ixdaro.database.sql.internal.query.StandardSqlAggregationFunctions;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Runs the queries on a version of a JDBC database and reads their rows: the selected fields are
 * read in the types of the local schema, the aggregates as the driver gives them.
 */
public class JdbcQueryRunner extends ASqlQueryRunner<JdbcDataVersion> {

  public JdbcQueryRunner(final JdbcDataVersion version) {
    super(version);
  }

  @Override
  protected IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
      final AggregateQuery query, final Map<String, Object> operands) {
    // Aggregates bypass run and go through the executor-based runner, which streams the result set
    // into the acceptor.
    return new JdbcAggregateQueryRunner(version, query, operands);
  }

  @Override
  protected IListQueryBuilder.IListQueryRunner getListQueryRunner(
      final InternalListQuery query, final Map<String, Object> operands) {
    // This is a supplier, so the SQL runs each time a cursor is requested rather than when the
    // runner is built; calling run twice executes the query twice.
    final Supplier<ICursor> cursor = () -> new JdbcRowsCursor(
        format(query.getBaseTable(), query.getFields()),
        runListQuery(query.toPublicListQuery(), operands));
    return new IListQueryBuilder.IListQueryRunner() {
      @Override
      public IListQueryBuilder.IListQueryRunner withDictionarizedValues() {
        // External tables carry no dictionaries, so every withDictionarizedValues variant throws
        // this at once instead of returning a stage.
        throw notDictionarized(query.getBaseTable());
      }

      @Override
      public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(
          final IPartitionedResultAcceptor acceptor) {
        return toAcceptor(query.getBaseTable(), cursor, acceptor);
      }

      @Override
      public IListQueryBuilder.IListQueryRunnerWithTimeout withTimeout(final Duration duration) {
        // The timed cursor rebuilds the query through UnifiedApiQuery with the duration, then goes
        // through run. The untimed path uses runListQuery, whose SqlSelectQuery carries no
        // timeout.
        final Supplier<ICursor> timed = () -> new JdbcRowsCursor(format(query.getBaseTable(), query.getFields()),
            JdbcQueryRunner.this.run(SqlSelectQuery.from(UnifiedApiQuery.from(query, operands, duration))));
        return new IListQueryBuilder.IListQueryRunnerWithTimeout() {
          @Override
          public IListQueryBuilder.IListQueryRunnerWithTimeout withDictionarizedValues() {
            throw notDictionarized(query.getBaseTable());
          }

          @Override
          public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(
              final IPartitionedResultAcceptor acceptor) {
            return toAcceptor(query.getBaseTable(), timed, acceptor);
          }

          @Override
          public ICursor run() {
            return timed.get();
          }
        };
      }

      @Override
      public ICursor run() {
        return cursor.get();
      }

      @Override
      public ICursor runCurrentThread() {
        // Behaves the same as run, because run already executes on the calling thread.
        return cursor.get();
      }
    };
  }

  private static IllegalArgumentException notDictionarized(final String table) {
    return new IllegalArgumentException(
        "The values of the external table " + table + " have no dictionaries: read them plain");
  }

  /** @return the stage giving the cursor, as the one partition 0, to the acceptor */
  private static IListQueryBuilder.IListQueryBuilderWithAcceptor toAcceptor(
      final String table, final Supplier<ICursor> cursor, final IPartitionedResultAcceptor acceptor) {
    // Shared by the untimed and timed list runners; only the cursor supplier differs.
    return new IListQueryBuilder.IListQueryBuilderWithAcceptor() {
      @Override
      public IListQueryBuilder.IListQueryBuilderWithAcceptor withDictionarizedValues() {
        throw notDictionarized(table);
      }

      @Override
      public ICompletionSync run() {
        // runAsync does all its work before returning, so tryComplete is called on the new sync
        // only after the acceptor has been told.
        final CompletionSync sync = new CompletionSync();
        runAsync(sync);
        sync.tryComplete();
        return sync;
      }

      @Override
      public void runAsync(final CountedCompleter<?> parent) {
        // The parent is neither used nor counted: the result is delivered synchronously before
        // runAsync returns.
        try {
          // The whole result is delivered as one partition, numbered 0.
          acceptor.onResult(0, cursor.get());
          acceptor.complete();
        } catch (final RuntimeException e) {
          acceptor.completeExceptionally(e);
        }
      }
    };
  }

  @Override
  protected IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(
      final DistinctQuery query, final Map<String, Object> operands) {
    // As for lists, the SQL runs on each cursor request, with distinct set on the query.
    final Supplier<ICursor> cursor = () -> new JdbcRowsCursor(
        format(query.getBaseTable(), query.getFields()), runDistinctQuery(query, operands));
    return new IDistinctQueryBuilder.IDistinctQueryRunner() {
      @Override
      public IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout withTimeout(final Duration duration) {
        // The timeout reaches the SQL only through UnifiedApiQuery; the untimed cursor above uses
        // runDistinctQuery.
        final Supplier<ICursor> timed = () -> new JdbcRowsCursor(format(query.getBaseTable(), query.getFields()),
            JdbcQueryRunner.this.run(SqlSelectQuery.from(UnifiedApiQuery.from(query, operands, duration))));
        return new IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout() {
          @Override
          public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(
              final IAsyncResultAcceptor<ICursor> acceptor) {
            return toAcceptor(timed, acceptor);
          }

          @Override
          public ICursor run() {
            return timed.get();
          }
        };
      }

      @Override
      public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(
          final IAsyncResultAcceptor<ICursor> acceptor) {
        return toAcceptor(cursor, acceptor);
      }

      @Override
      public ICursor run() {
        return cursor.get();
      }

      @Override
      public ICursor runCurrentThread() {
        return cursor.get();
      }
    };
  }

  /** @return the stage giving the cursor to the acceptor, on the calling thread */
  private static IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor toAcceptor(
      final Supplier<ICursor> cursor, final IAsyncResultAcceptor<ICursor> acceptor) {
    // Same flow as the list stage, but the acceptor takes the cursor without a partition number.
    return new IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor() {
      @Override
      public ICompletionSync run() {
        final CompletionSync sync = new CompletionSync();
        runAsync(sync);
        sync.tryComplete();
        return sync;
      }

      @Override
      public void runAsync(final CountedCompleter<?> parent) {
        try {
          acceptor.onResult(cursor.get());
          acceptor.complete();
        } catch (final RuntimeException e) {
          acceptor.completeExceptionally(e);
        }
      }
    };
  }

  @Override
  protected IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(
      final GetByKeyQuery query, final List<Object> key) {
    // The query runs at each call. A missing row gives null; otherwise the row becomes a record of
    // the plain format of the selected fields.
    return () -> {
      final Object[] row = runGetByKeyQuery(query, key);
      return row == null ? null : format(query.getBaseTable(), query.getFields()).newRecord(row);
    };
  }

  /** Statistics read by queries on the external tables, each seen as one partition. */
  @Override
  public IStatisticsQueryRunner statistics() {
    return new IStatisticsQueryRunner() {
      @Override
      public long computeTableSize(final String tableName) {
        // Counts with a COUNT aggregation, no grouping field and a TRUE condition, so the result
        // has one row whose column 0 is the count. The cast is to Number because the driver picks
        // the numeric type.
        return ((Number) runAggregateQuery(tableName, BaseConditions.TRUE, Map.of(), List.of(),
            List.of(new SqlAggregationSpec("count", StandardSqlAggregationFunctions.COUNT, List.of())))
            .getFirst()[0]).longValue();
      }

      @Override
      public long estimateColumnCardinality(final StoreField tableField) {
        // Counts the rows of a distinct query on that one field, so the estimate is the exact
        // number of distinct values the query returns.
        return runDistinctQuery(DistinctQuery.builder().baseTable(tableField.getStore())
            .fields(List.of(AliasedField.fromFieldName(tableField.getName()))).build(), Map.of()).size();
      }

      @Override
      public Map<String, List<PartitionStatistics>> getTablesStatistics() {
        final Map<String, List<PartitionStatistics>> statistics = new LinkedHashMap<>();
        // The LinkedHashMap keeps the schema's table order, and each table costs one COUNT query.
        version.getDatabaseSchema().getTableNames().forEach(t -> statistics.put(t, getTableStatistics(t)));
        return statistics;
      }

      @Override
      public List<PartitionStatistics> getTableStatistics(final String tableName) {
        final long size = computeTableSize(tableName);
        // Reports one partition, 0, holding every row: a size of 100 gives 99 as the third value,
        // and an empty table gives -1.
        return List.of(new PartitionStatistics(0, size, size - 1));
      }
    };
  }

  /** @return the plain format of the rows of those fields of the table */
  private IRecordFormat format(final String table, final List<AliasedField> fields) {
    // The types come from resolving a plain select of those fields against the schema, the same
    // resolution run uses to choose its readers.
    final SqlResultModel model = SqlResultModel.of(
        SqlSelectQuery.builder().baseTable(table).selectedFields(fields).build(),
        version.getDatabaseSchema());
    return SqlSchemaHelper.getPlainRecordFormat(
        model.getSelectionFields().stream().map(SqlResolvedSelectionField::getType).toList(), model);
  }

  /** @return the rows of the list query */
  public List<Object[]> runListQuery(final ListQuery query, final Map<String, Object> operands) {
    return run(
        SqlSelectQuery.builder()
            .baseTable(query.getBaseTable())
            .condition(query.getCondition())
            .operands(operands)
            .selectedFields(query.getFields())
            .limit(query.getLimit())
            .tags(query.getQueryTags())
            .build());
  }

  /** @return the distinct rows of the distinct query */
  public List<Object[]> runDistinctQuery(final DistinctQuery query, final Map<String, Object> operands) {
    return run(
        SqlSelectQuery.builder()
            .baseTable(query.getBaseTable())
            .condition(query.getCondition())
            .operands(operands)
            .selectedFields(query.getFields())
            .distinct(true)
            .limit(query.getLimit())
            .tags(query.getQueryTags())
            .build());
  }

  /**
   * @param key the values of the key fields of the table, in their order
   * @return the row of that key, or {@code null}
   */
  @Nullable
  public Object[] runGetByKeyQuery(final GetByKeyQuery query, final List<Object> key) {
    // The key fields are taken from the schema in their declared order, which the values in key
    // must follow.
    final List<String> keyFields =
        version.getDatabaseSchema().getTable(query.getBaseTable()).getKeyFieldNames();
    // The counts must match exactly: a two-field key given one value throws before any SQL runs.
    if (keyFields.size() != key.size()) {
      throw new IllegalArgumentException(
          "The key of table " + query.getBaseTable() + " has the fields " + keyFields + " but "
              + key.size() + " values were given");
    }
    final List<ICondition> conditions = new ArrayList<>();
    // Pairs the i-th key field with the i-th value; the equalities are ANDed, and limit 1 keeps
    // only the first match.
    for (int i = 0; i < keyFields.size(); i++) {
      conditions.add(BaseConditions.equal(FieldPath.of(keyFields.get(i)), key.get(i)));
    }
    final List<Object[]> rows =
        run(
            SqlSelectQuery.builder()
                .baseTable(query.getBaseTable())
                .condition(BaseConditions.and(conditions))
                .selectedFields(query.getFields())
                .limit(1)
                .tags(query.getQueryTags())
                .build());
    return rows.isEmpty() ? null : rows.getFirst();
  }

  /**
   * @return the rows of the aggregation: the grouping fields then the aggregates
   */
  public List<Object[]> runAggregateQuery(
      final String baseTable,
      final ICondition condition,
      final Map<String, Object> operands,
      final List<AliasedField> groupByFields,
      final List<SqlAggregationSpec> aggregations) {
    // No limit or tags are set. Grouping fields are selected first, so run places them before the
    // aggregates in each row.
    return run(
        SqlSelectQuery.builder()
            .baseTable(baseTable)
            .condition(condition)
            .operands(operands)
            .selectedFields(groupByFields)
            .aggregations(aggregations)
            .build());
  }

  /** @return the SQL of the query on this version */
  public ExecutableQueryWithPositionalParameters compute(final SqlSelectQuery query) {
    return JdbcQueryComputer.createComputer(
            version.getConfiguration().getSqlFlavor(), version, query)
        .compute()
        .getQuery();
  }

  /** @return the rows of the query */
  public List<Object[]> run(final SqlSelectQuery query) {
    final AJdbcConfiguration<?> configuration = version.getConfiguration();
    final ExecutableQueryWithPositionalParameters sql = compute(query);
    final SqlDataSchema schema = version.getDatabaseSchema();
    final IResultSetReaderFactory readerFactory = new GenericResultSetReaderFactory(configuration.getSqlFlavor());
    // try-with-resources closes the holder, and with it the result set, whether reading succeeds
    // or throws.
    try (ResultSetHolder holder =
        JdbcQueryUtil.runQuery(
            JdbcQueryUtil.buildQueryWorkerFactory(configuration), configuration.getConnectionHolder(), sql)) {
      final ResultSet resultSet = holder.getResultSet();
      final ResultSetMetaData metaData = resultSet.getMetaData();
      final List<IResultSetReader> readers = new ArrayList<>();
      // Counts the JDBC columns used so far, from 0. A field can span several columns: a 2-column
      // field followed by a 1-column field gets reader ranges [0, 1] and [2], leaving column at 3.
      int column = 0;
      for (final SqlResolvedSelectionField field : SqlResultModel.of(query, schema).getSelectionFields()) {
        final int first = column;
        column += field.getColumns().size();
        readers.add(readerFactory.createReader(
            metaData, IntStream.range(first, column).boxed().toList(), field.getType(), null));
      }
      // the aggregates follow, one column each
      final int rowSize = readers.size() + metaData.getColumnCount() - column;
      // One value per selected field, then one per remaining column: 2 fields over 3 columns, with
      // 5 columns in all, give rowSize 2 + 5 - 3 = 4.
      final List<Object[]> rows = new ArrayList<>();
      while (resultSet.next()) {
        final Object[] row = new Object[rowSize];
        for (int i = 0; i < rowSize; i++) {
          // Past the readers, i maps to JDBC's 1-based index: with 2 readers and column at 3, i =
          // 2 reads column 4 and i = 3 reads column 5, through getObject with no conversion.
          row[i] = i < readers.size() ? readers.get(i).read(resultSet) : resultSet.getObject(column + i - readers.size() + 1);
        }
        rows.add(row);
      }
      return rows;
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to read the result of " + sql.getSql(), e);
    }
  }
}
