package com.ixdaro.database.api.query;

/**
 * A prepared {@link ListQuery}.
 */
public interface IPreparedListQuery extends IPreparedQuery {
}
