package com.ixdaro.database.sql.internal.agg;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.List;

/**
 * An aggregation computed by the external database, possibly over several result columns.
 */
public interface ISqlAggregation {

  /** @return the reader of the aggregate, from the readers of its result columns */
  IPositionalReader transformResultingColumn(List<IPositionalReader> columns);
}
