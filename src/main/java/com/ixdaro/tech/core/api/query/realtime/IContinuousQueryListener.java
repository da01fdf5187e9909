package com.ixdaro.tech.core.api.query.realtime;

/**
 * Receives the updates of a continuous query.
 *
 * @param <ResultT> type of the result
 * @param <UpdateT> type of the updates
 */
public interface IContinuousQueryListener<ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>> {}
