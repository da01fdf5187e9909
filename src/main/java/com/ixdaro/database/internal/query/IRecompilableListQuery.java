package com.ixdaro.database.internal.query;

/**
 * A prepared list query that a query manager recompiles when the schema changes.
 */
public interface IRecompilableListQuery extends IRecompilableQuery, IInternalPreparedListQuery {
}
