package com.ixdaro.tech.core.api.query.realtime;

/**
 * A query registered to be kept up to date.
 *
 * @param <ResultT> type of the result
 * @param <UpdateT> type of the updates
 */
public interface IContinuousQuery<ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>> {}
