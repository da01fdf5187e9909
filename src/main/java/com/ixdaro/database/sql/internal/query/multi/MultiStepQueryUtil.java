package com.ixdaro.database.sql.internal.query.multi;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the aggregate queries run in several steps: a preliminary distinct query on the
 * splitting fields, then one aggregate query per slice.
 */
public final class MultiStepQueryUtil {

  private MultiStepQueryUtil() {}

  /**
   * @return whether the query is run in several steps, split on the clustering fields of its
   *     table; the table descriptions of the SQL layer carry no clustering fields, so every
   *     aggregate query runs as one query, which is always correct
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

  /**
   * @param maxSubQueries the most sub-queries to send
   * @param initialRunnableQuery the query to split
   * @param splitFieldPaths the fields on which the query is split
   * @param slicingTuples the tuples of values of those fields, from the preliminary query
   * @return at most {@code maxSubQueries} queries, each the initial query restricted to a run of
   *     consecutive tuples
   */
  public static List<AggregateRunnableQuery> computeSubQueries(
      final int maxSubQueries,
      final AggregateRunnableQuery initialRunnableQuery,
      final List<FieldPath> splitFieldPaths,
      final List<List<Object>> slicingTuples) {
    final AggregateQuery query = initialRunnableQuery.getQuery();
    final int count = Math.min(slicingTuples.size(), Math.max(1, maxSubQueries));
    final List<AggregateRunnableQuery> subQueries = new ArrayList<>();
    for (int q = 0; q < count; q++) {
      final List<ICondition> tuples = new ArrayList<>();
      for (final List<Object> tuple : slicingTuples.subList(
          q * slicingTuples.size() / count, (q + 1) * slicingTuples.size() / count)) {
        final List<ICondition> equalities = new ArrayList<>();
        for (int i = 0; i < splitFieldPaths.size(); i++) {
          equalities.add(BaseConditions.equal(splitFieldPaths.get(i), tuple.get(i)));
        }
        tuples.add(BaseConditions.and(equalities));
      }
      final ICondition condition = query.getCondition() == null ? BaseConditions.TRUE : query.getCondition();
      subQueries.add(new AggregateRunnableQuery(
          query.toBuilder().condition(BaseConditions.and(condition, BaseConditions.or(tuples))).build(),
          initialRunnableQuery.getParameters(),
          initialRunnableQuery.getTimeout(),
          initialRunnableQuery.getSizeTracker(),
          initialRunnableQuery.isFeedingQuery()));
    }
    return subQueries;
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
