package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;

import gnu.trove.map.TIntIntMap;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/** Default implementation of {@link IPreparedAggregateQuery}. */
@RequiredArgsConstructor
@ToString
public class PreparedAggregateQuery implements IPreparedAggregateQuery {

  /** The datastore query. */
  private final AggregateQuery query;
  /** The query result format. */
  @Getter
  private final IQueryResultFormat queryResultFormat;
  /** Mapping from query result to partition fields indexes. */
  @Getter
  protected final TIntIntMap fieldMapping;

  /**
   * The query given to the constructor is returned itself, with no copy.
   */
  @Override
  public AggregateQuery getUnderlyingQuery() {
    return this.query;
  }

  @Override
  public List<String> getParameterNames() {
    throw new UnsupportedOperationException("TODO");
  }
}
