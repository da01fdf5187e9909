package com.ixdaro.database.internal.query;

/**
 * A prepared get-by-key query that a query manager recompiles when the schema changes.
 */
public interface IRecompilableGetByKeyQuery extends IRecompilableQuery, IInternalPreparedGetByKeyQuery {
}
