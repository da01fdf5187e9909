package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;

import jakarta.annotation.Nullable;

import java.time.Duration;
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
}
