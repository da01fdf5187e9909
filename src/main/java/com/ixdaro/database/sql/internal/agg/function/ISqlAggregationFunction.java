package com.ixdaro.database.sql.internal.agg.function;

import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.util.List;

/**
 * Writes an aggregation function of the query engine in the SQL of a dialect.
 */
public interface ISqlAggregationFunction {

  /** @return the key of the aggregation function this writes (e.g. {@code SUM}) */
  String getKey();

  /**
   * @param dialect the dialect of the database
   * @param arguments the aggregated columns
   * @return the SQL aggregating the columns
   */
  List<ISqlPart> generateSql(ISqlDialect dialect, List<SqlPartPlaceholder> arguments);
}
