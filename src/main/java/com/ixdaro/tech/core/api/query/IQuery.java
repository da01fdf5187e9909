package com.ixdaro.tech.core.api.query;

import java.io.Serializable;

/**
 * A query.
 *
 * @param <ResultT> type of its result
 */
public interface IQuery<ResultT> extends Serializable {

  /** @return the kind of query */
  String getType();
}
