package com.ixdaro.tech.core.api.query;

/**
 * A query returning rows, with paging.
 *
 * @param <ResultT> type of its result
 */
public interface IListQuery<ResultT> extends IQuery<ResultT> {

  /** @return the number of rows skipped */
  int getFirstResult();

  /** @return the max number of rows returned, negative for no limit */
  int getMaxResults();

  /** @param firstResult the number of rows skipped */
  void setFirstResult(int firstResult);

  /** @param maxResults the max number of rows returned, negative for no limit */
  void setMaxResults(int maxResults);
}
