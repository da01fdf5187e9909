package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.SqlAggregationSpec;
import com.ixdaro.database.sql.internal.query.SqlSelectQuery;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the queries on a version of a JDBC database and reads their rows: the selected fields are
 * read in the types of the local schema, the aggregates as the driver gives them.
 */
public class JdbcQueryRunner {

  private final JdbcDataVersion version;

  public JdbcQueryRunner(final JdbcDataVersion version) {
    this.version = version;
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
    final List<String> keyFields =
        version.getDatabaseSchema().getTable(query.getBaseTable()).getKeyFieldNames();
    if (keyFields.size() != key.size()) {
      throw new IllegalArgumentException(
          "The key of table " + query.getBaseTable() + " has the fields " + keyFields + " but "
              + key.size() + " values were given");
    }
    final List<ICondition> conditions = new ArrayList<>();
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
    try (ResultSetHolder holder =
        JdbcQueryUtil.runQuery(
            JdbcQueryUtil.buildQueryWorkerFactory(configuration), configuration.getConnectionHolder(), sql)) {
      final ResultSet resultSet = holder.getResultSet();
      final ResultSetMetaData metaData = resultSet.getMetaData();
      final List<IResultSetReader> readers = new ArrayList<>();
      final List<AliasedField> fields = query.getSelectedFields();
      for (int i = 0; i < fields.size(); i++) {
        final var field = schema.getTable(query.getBaseTable()).getField(fields.get(i).getFieldPath().getField());
        readers.add(readerFactory.createReader(metaData, List.of(i), field.getType(), null));
      }
      final int columnCount = metaData.getColumnCount();
      final List<Object[]> rows = new ArrayList<>();
      while (resultSet.next()) {
        final Object[] row = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
          row[i] = i < readers.size() ? readers.get(i).read(resultSet) : resultSet.getObject(i + 1);
        }
        rows.add(row);
      }
      return rows;
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to read the result of " + sql.getSql(), e);
    }
  }
}
