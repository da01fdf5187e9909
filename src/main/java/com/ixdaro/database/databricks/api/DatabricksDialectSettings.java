package com.ixdaro.database.databricks.api;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Defines Databricks dialect settings.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@Builder(toBuilder = true)
public final class DatabricksDialectSettings {

  /** Defines modes of precision for {@code ARRAY_AGG} aggregations. */
  public enum ArrayAggregationPrecision {
    /**
     * Use the exact type of the aggregated field, as set in the datastore schema. This may lead to
     * {@code DOUBLE} values being rounded as integer values when the underlying field is declared
     * as such in the schema. This is generally safe for {@code LONG} and {@code STRING} column
     * types.
     */
    EXACT,

    /**
     * Cast every aggregated value into {@code FLOAT} type. This is generally safe for {@code
     * DOUBLE} aggregated fields.
     */
    FLOAT
  }

  /**
   * Shared by the builder default below, so a builder that never sets the precision and defaults()
   * both end up with EXACT.
   */
  public static final ArrayAggregationPrecision DEFAULT_ARRAY_AGGREGATION_PRECISION =
      ArrayAggregationPrecision.EXACT;

  /** Mode for aggregation using {@code ARRAY_AGG} function. */
  @NonNull
  @Builder.Default
  private final ArrayAggregationPrecision arrayAggregationPrecision =
      DEFAULT_ARRAY_AGGREGATION_PRECISION;

  /**
   * @return the default Databricks dialect settings.
   */
  public static DatabricksDialectSettings defaults() {
    // The builder default applies here, so the result is the same as a builder that never set
    // arrayAggregationPrecision.
    return builder().build();
  }
}
