package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.schema.FieldPath;

import java.util.List;

/**
 * An aggregation of a SQL query: the key of its function, the aggregated fields (none for a row
 * count) and the alias of the result.
 *
 * @param alias the name of the result column
 * @param functionKey the key of the {@link com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction}
 * @param fields the aggregated fields
 */
public record SqlAggregationSpec(String alias, String functionKey, List<FieldPath> fields) {}
