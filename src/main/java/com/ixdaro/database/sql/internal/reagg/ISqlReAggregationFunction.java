package com.ixdaro.database.sql.internal.reagg;

import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.util.List;

/**
 * Writes, in the SQL of a dialect, the aggregation of values already aggregated by another query.
 */
public interface ISqlReAggregationFunction {

  /** @return the key of the re-aggregation function */
  String getKey();

  /**
   * @param dialect the dialect of the database
   * @param aggregatedColumn the column of the partial aggregates
   * @return the SQL re-aggregating the column
   */
  List<ISqlPart> generateSql(ISqlDialect dialect, SqlPartPlaceholder aggregatedColumn);
}
