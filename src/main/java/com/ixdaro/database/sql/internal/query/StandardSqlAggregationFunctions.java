/*
 * Maps each standard aggregation key to a function that writes its SQL through a dialect. A
 * smaller map holds re-aggregation functions, which combine columns that are already aggregated.
 * Both maps are rebuilt on every call from small records wrapping a lambda over the dialect. Keys
 * must be unique, or Collectors.toMap throws IllegalStateException.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.query.SqlPartString;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The aggregation functions every SQL database computes: SUM, MIN, MAX, COUNT, AVG, SUM_PRODUCT.
 */
public final class StandardSqlAggregationFunctions {

  /** Key of the count of the rows. */
  public static final String COUNT = "COUNT";

  private StandardSqlAggregationFunctions() {}

  /**
   * Adapts a (dialect, arguments) lambda to ISqlAggregationFunction; the record component supplies
   * getKey.
   */
  private record Aggregation(
      String getKey, BiFunction<ISqlDialect, List<SqlPartPlaceholder>, List<ISqlPart>> sql)
      implements ISqlAggregationFunction {
    @Override
    public List<ISqlPart> generateSql(
        final ISqlDialect dialect, final List<SqlPartPlaceholder> arguments) {
      // Applies the lambda as is; each lambda decides how many of the arguments it reads.
      return sql.apply(dialect, arguments);
    }
  }

  /**
   * Same adapter for re-aggregation, whose SQL takes exactly one already-aggregated column.
   */
  private record ReAggregation(
      String getKey, BiFunction<ISqlDialect, SqlPartPlaceholder, List<ISqlPart>> sql)
      implements ISqlReAggregationFunction {
    @Override
    public List<ISqlPart> generateSql(
        final ISqlDialect dialect, final SqlPartPlaceholder aggregatedColumn) {
      return sql.apply(dialect, aggregatedColumn);
    }
  }

  /**
   * AVG is written as plain text around the column instead of through the dialect. It returns a
   * new mutable list each time.
   */
  private static List<ISqlPart> avg(final SqlPartPlaceholder column) {
    final List<ISqlPart> parts = new ArrayList<>();
    parts.add(new SqlPartString("AVG("));
    parts.add(column);
    parts.add(new SqlPartString(")"));
    return parts;
  }

  /** @return the standard aggregation functions by key */
  public static Map<String, ISqlAggregationFunction> aggregationFunctions() {
    // SUM, MIN, MAX and AVG read only the first argument, and getFirst throws
    // NoSuchElementException on an empty list. COUNT with no argument counts rows. SUM_PRODUCT
    // hands the whole argument list to the dialect.
    return Stream.of(
            new Aggregation("SUM", (d, a) -> d.sumFunction(a.getFirst())),
            new Aggregation("MIN", (d, a) -> d.minFunction(a.getFirst())),
            new Aggregation("MAX", (d, a) -> d.maxFunction(a.getFirst())),
            new Aggregation(
                COUNT, (d, a) -> a.isEmpty() ? d.countRowsFunction() : d.countFunction(a.getFirst())),
            new Aggregation("AVG", (d, a) -> avg(a.getFirst())),
            new Aggregation("SUM_PRODUCT", ISqlDialect::sumProductFunction))
        .collect(Collectors.toMap(ISqlAggregationFunction::getKey, Function.identity()));
  }

  /** @return the standard re-aggregation functions by key */
  public static Map<String, ISqlReAggregationFunction> reAggregationFunctions() {
    // COUNT is re-aggregated with SUM: partial counts 3 and 4 combine to 7, not to 2. AVG and
    // SUM_PRODUCT have no entry, so looking them up in this map gives null.
    return Stream.of(
            new ReAggregation("SUM", ISqlDialect::sumFunction),
            new ReAggregation("MIN", ISqlDialect::minFunction),
            new ReAggregation("MAX", ISqlDialect::maxFunction),
            new ReAggregation(COUNT, ISqlDialect::sumFunction))
        .collect(Collectors.toMap(ISqlReAggregationFunction::getKey, Function.identity()));
  }
}
