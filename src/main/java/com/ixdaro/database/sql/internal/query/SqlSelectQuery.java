package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * A query on one table of an external SQL database, as the query generator writes it: the
 * selected fields (the grouping fields when there are aggregations), the aggregations, a
 * condition and its operands, distinctness and a row limit.
 */
@Value
@Builder(toBuilder = true)
public class SqlSelectQuery {

  String baseTable;
  @Builder.Default ICondition condition = BaseConditions.TRUE;
  @Builder.Default Map<String, Object> operands = Map.of();
  @Builder.Default List<AliasedField> selectedFields = List.of();
  @Builder.Default List<SqlAggregationSpec> aggregations = List.of();
  boolean distinct;
  /** Row limit, 0 for none. */
  int limit;
  @Builder.Default Map<String, String> tags = Map.of();
  @Nullable Duration timeout;

  /** Field counted by the engine's count of the rows. */
  private static final String CONTRIBUTORS_FIELD = "contributors";

  /** @return the query of a query of the query engine */
  public static SqlSelectQuery from(final UnifiedApiQuery apiQuery) {
    final List<SqlAggregationSpec> aggregations = new ArrayList<>();
    for (final IAggregatedElement element : apiQuery.getAggregations()) {
      final String key = element.getAggregationFunction().key();
      final List<FieldPath> fields =
          element.getFieldNames().equals(List.of(CONTRIBUTORS_FIELD))
              ? List.of()
              : element.getFieldNames().stream().map(f -> FieldPath.of(f.split("/"))).toList();
      aggregations.add(new SqlAggregationSpec(element.getName(), key, fields));
    }
    return SqlSelectQuery.builder()
        .baseTable(apiQuery.getBaseTableName())
        .selectedFields(apiQuery.getSelectedFields())
        .aggregations(aggregations)
        .condition(apiQuery.getCondition())
        .operands(apiQuery.getParameterValues())
        .distinct(apiQuery.isDistinct())
        .limit(apiQuery.getLimit())
        .tags(apiQuery.getQueryTags())
        .timeout(apiQuery.getTimeout())
        .build();
  }
}
