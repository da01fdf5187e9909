package com.ixdaro.database.internal.query;

/**
 * A prepared distinct query that a query manager recompiles when the schema changes.
 */
public interface IRecompilableDistinctQuery extends IRecompilableQuery, IInternalPreparedDistinctQuery {
}
