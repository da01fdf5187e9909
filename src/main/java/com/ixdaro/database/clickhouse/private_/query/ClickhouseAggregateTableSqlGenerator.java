package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.AAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.TableManagementSqlGenerator;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * Generates aggregate table SQL in which ClickHouse named parameters are inlined as literals.
 */
public class ClickhouseAggregateTableSqlGenerator
    extends AAggregateTableSqlGenerator<
        ClickhouseDataVersion, ComputedQueryWithNamedParameters> {

  /**
   * Creates a new generator for aggregate tables.
   *
   * @param version the version of the datastore to use
   */
  public ClickhouseAggregateTableSqlGenerator(final ClickhouseDataVersion version) {
    super(
        version,
        new TableManagementSqlGenerator(version.getConfiguration().getSqlFlavor().sqlDialect()));
  }

  @Override
  protected String replaceParameters(final ComputedQueryWithNamedParameters computedQuery) {
    final ExecutableQueryWithNamedParameters query = computedQuery.getQuery();
    String sql = query.getSql();
    // Parameters are substituted one after another into the already rewritten text, in the map's
    // iteration order.
    for (Map.Entry<String, Object> entry : query.getParameters().entrySet()) {
      sql = replaceParameter(sql, entry.getKey(), entry.getValue());
    }
    return sql;
  }

  @Override
  protected ComputedQueryWithNamedParameters computeQuery(final UnifiedApiQuery apiQuery) {
    final ClickhouseQueryComputer computer =
        ClickhouseQueryComputer.buildComputerWithoutTimeTravel(version, apiQuery);
    // The cast assumes the ClickHouse computer always produces queries with named parameters.
    return computer.compute();
  }

  /**
   * Replaces a named parameter in the query.
   *
   * @param sql {@link ExecutableQueryWithNamedParameters#getSql()}
   * @param parameterName name of the parameter to replace
   * @param value value of the parameter
   * @return sql query with the parameter replaced
   */
  private String replaceParameter(final String sql, final String parameterName, final Object value) {
    // Literals follow the configured dialect. The pattern takes "{p0:Int32}", as the dialect writes
    // it, with or without whitespace. quoteReplacement stops '$' and '\' inside the literal from
    // being read as group references.
    final String serializedValue =
        version
            .getConfiguration()
            .getSqlFlavor()
            .sqlDialect()
            .serializeLiteral(value);
    // Clickhouse parameters are of the form {parameter_name : type}
    return sql.replaceAll(
        "\\{\\s*" + parameterName + "\\s*:[^}]*}", Matcher.quoteReplacement(serializedValue));
  }
}
