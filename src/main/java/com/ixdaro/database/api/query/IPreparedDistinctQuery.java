package com.ixdaro.database.api.query;

/**
 * A prepared {@link DistinctQuery}.
 */
public interface IPreparedDistinctQuery extends IPreparedQuery {
}
