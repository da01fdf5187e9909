/*
 * Holds, for one aggregation of a query, the element, the SQL aggregation that computes it and the
 * result columns it is read from. It implements IResolvedAggregatedElement through Lombok getters.
 */
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import java.util.List;

import lombok.Getter;

/**
 * An aggregation of a query, how the database computes it and its result columns.
 */
@Getter
public class SqlResolvedAggregatedElement implements IResolvedAggregatedElement {

  private final IAggregatedElement aggregatedElement;
  private final ISqlAggregation sqlAggregation;
  private final List<SqlResultColumn> columns;

  public SqlResolvedAggregatedElement(
      final IAggregatedElement aggregatedElement,
      final ISqlAggregation sqlAggregation,
      final List<SqlResultColumn> columns) {
    this.aggregatedElement = aggregatedElement;
    this.sqlAggregation = sqlAggregation;
    // List.copyOf snapshots the columns, so later changes to the caller's list do not reach this
    // object. It throws NullPointerException on a null list or a null column.
    this.columns = List.copyOf(columns);
  }
}
