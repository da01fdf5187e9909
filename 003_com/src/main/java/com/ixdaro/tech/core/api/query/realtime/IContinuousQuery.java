package com.ixdaro.tech.core.api.query.realtime;

import com.ixdaro.tech.core.api.query.IQuery;

/**
 * A query registered to be kept up to date.
 *
 * @param <ResultT> type of the result
 * @param <UpdateT> type of the updates
 */
public interface IContinuousQuery<ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>> {

  /** @return the name under which it is registered */
  String getName();

  /** @return the query */
  IQuery<ResultT> getQuery();
}
