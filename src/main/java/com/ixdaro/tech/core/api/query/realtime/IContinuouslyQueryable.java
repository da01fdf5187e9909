package com.ixdaro.tech.core.api.query.realtime;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.IQueryable;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.UnsupportedQueryException;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Interface to be implemented by any datastore that support {@link IContinuousQuery} query
 * execution.
 *
 */
public interface IContinuouslyQueryable extends IQueryable {
  /**
   * Register a {@link IQuery} as a {@link IContinuousQuery} in the datastore.
   *
   * <p>A continuous query can be unregistered either programmatically through {@link
   * #unregisterContinuousQuery(String)} or by using the {@link IContinuousQuery} lifecycle (e.g.. by
   * cancelling it).
   *
   * @param queryName the name of the continuous query to register
   * @param query the query to register
   * @param listeners the listeners
   * @param uniqueIdFilter The filter applied to detect duplicate entity events. Can be <code>null
   *     </code>.
   * @param queryProperties Additional properties used by the query
   * @return the registered {@link IContinuousQuery}
   * @throws UnsupportedQueryException
   * @throws QueryException
   * @throws IllegalArgumentException if another continuous query has already a given name
   * @see IContinuousQuery
   */
  <ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>>
      IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(
          String queryName,
          IQuery<ResultT> query,
          Properties queryProperties,
          Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners,
          Predicate<Object> uniqueIdFilter)
          throws UnsupportedQueryException, QueryException;

  /**
   * Register a {@link IQuery} as a {@link IContinuousQuery} in the datastore.
   *
   * <p>A continuous query can be unregistered either programmatically through {@link
   * #unregisterContinuousQuery(String)} or by using the {@link IContinuousQuery} lifecycle (e.g.. by
   * cancelling it).
   *
   * @param queryName the name of the continuous query
   * @param query the query to register
   * @param queryProperties Additional properties used by the query
   * @param listeners the listeners
   * @return the registered {@link IContinuousQuery}
   * @throws UnsupportedQueryException
   * @throws QueryException
   * @throws IllegalArgumentException if another continuous query has already a given name
   * @see IContinuousQuery
   */
  default <ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>>
      IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(
          String queryName,
          IQuery<ResultT> query,
          Properties queryProperties,
          Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners)
          throws UnsupportedQueryException, QueryException {
    // Callers that need no duplicate filtering use this overload. It passes a filter that accepts
    // every object instead of null, so implementations only provide the five-argument form. The
    // arguments keep that form's order: name, query, properties, then listeners. Duplicate-name
    // and unsupported-query failures come from that call unchanged.
    return registerContinuousQuery(queryName, query, queryProperties, listeners, o -> true);
  }

  /**
   * Get the names of registered continuous queries.
   *
   * <p>The returned {@link IContinuousQuery}s can be accessed with {@link
   * #getContinuousQuery(String)}.
   *
   * @return the registered continuous query names.
   */
  Set<String> registeredContinuousQueryNames();

  /**
   * Get a {@link IContinuousQuery} registered with the given name.
   *
   * @param queryName the name of the continuous query to fetch.
   * @return the named {@link IContinuousQuery} or <code>null</code> if none were registered with the
   *     given name.
   */
  <R, U extends IContinuousQueryUpdate<R>> IContinuousQuery<R, U> getContinuousQuery(String queryName);

  /**
   * Unregister a continuous query.
   *
   * @param queryName the name of the continuous query to unregister
   * @see #registerContinuousQuery(String, IQuery, Properties, Collection)
   */
  void unregisterContinuousQuery(String queryName);

  /** Unregister all the continuous queries. */
  void unregisterAllContinuousQueries();
}
