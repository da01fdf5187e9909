package com.ixdaro.tech.core.api.query.realtime;

/**
 * A change of the result of a continuous query.
 *
 * @param <ResultT> type of the result
 */
public interface IContinuousQueryUpdate<ResultT> {}
