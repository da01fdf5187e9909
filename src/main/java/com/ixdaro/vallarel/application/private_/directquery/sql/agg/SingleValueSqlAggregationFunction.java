package com.ixdaro.vallarel.application.private_.directquery.sql.agg;

import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.util.List;

/**
 * Aggregation giving the value of a column when all the aggregated rows hold the same one, and
 * {@code null} otherwise. Every DirectQuery connection registers it.
 */
public class SingleValueSqlAggregationFunction implements ISqlAggregationFunction {

  /** Key of the aggregation. */
  public static final String KEY = "SINGLE_VALUE";

  @Override
  public String getKey() {
    return KEY;
  }

  @Override
  public List<ISqlPart> generateSql(
      final ISqlDialect dialect, final List<SqlPartPlaceholder> arguments) {
    return dialect.singleValueFunction(arguments.getFirst());
  }
}
