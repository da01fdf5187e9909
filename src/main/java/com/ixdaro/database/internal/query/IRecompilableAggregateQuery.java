package com.ixdaro.database.internal.query;

/**
 * A prepared aggregate query that a query manager recompiles when the schema changes.
 */
public interface IRecompilableAggregateQuery extends IRecompilableQuery, IPreparedAggregateQuery {
}
