package com.ixdaro.database.sql.internal.query.multi;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

import java.util.List;

/**
 * Helpers of the aggregate queries run in several steps: a preliminary distinct query on the
 * splitting fields, then one aggregate query per slice.
 */
public final class MultiStepQueryUtil {

  private MultiStepQueryUtil() {}

  /**
   * @return whether the query is run in several steps; the SQL layer runs every aggregate query
   *     as one query, which is always correct
   */
  public static boolean needMultipleQueries(final ASqlDataVersion version, final AggregateQuery query) {
    return false;
  }

  /**
   * @return the fields on which a multi-step query is split: the grouping fields of the query
   *     (the SQL layer knows no clustering of the external tables)
   */
  public static List<FieldPath> resolveClusteringFields(
      final AggregateQuery query, final ASqlDataVersion version) {
    return query.getGroupByFields().stream().map(AliasedField::getFieldPath).toList();
  }

  /** @return the distinct query of the values of the splitting fields under the query's condition */
  public static DistinctRunnableQuery preparePreliminaryQuery(
      final ASqlDataVersion version,
      final AggregateRunnableQuery initialRunnableQuery,
      final List<FieldPath> splitFieldPaths) {
    final AggregateQuery query = initialRunnableQuery.getQuery();
    final DistinctQuery distinct =
        DistinctQuery.builder()
            .baseTable(query.getBaseTable())
            .condition(query.getCondition())
            .fields(splitFieldPaths.stream().map(f -> AliasedField.create(f.toString(), f)).toList())
            .queryTags(query.getQueryTags())
            .build();
    return new DistinctRunnableQuery(
        distinct, initialRunnableQuery.getParameters(), initialRunnableQuery.getTimeout());
  }
}
