package com.ixdaro.database.jdbc.api;

import com.github.vertical_blank.sqlformatter.SqlFormatter;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.Getter;

/**
 * Stores the information necessary to translate a query into target Sql dialect.
 */
@Getter
@Builder
public final class SqlDialect {
  /** The keywords of the dialect. */
  @Default private final ISqlDialectForKeywords keywords = ISqlDialectForKeywords.DEFAULT_INSTANCE;
  /** The functions and operators of the dialect. */
  @Default private final ISqlDialectForFunctions functions = ISqlDialectForFunctions.DEFAULT_INSTANCE;
  /** The aggregation functions of the dialect. */
  @Default
  private final ISqlDialectForAggregationFunctions aggregations =
      ISqlDialectForAggregationFunctions.DEFAULT_INSTANCE;
  /** The types of the dialect. */
  @Default private final ISqlDialectForTypes types = ISqlDialectForTypes.DEFAULT_INSTANCE;
  /** The table management statements of the dialect. */
  @Default private final ISqlDialectForTableManagement tables = ISqlDialectForTableManagement.DEFAULT_INSTANCE;
  @Nullable private final SqlFormatter.Formatter sqlFormatter;
}
