package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;

/**
 * Internal view of a {@link IPreparedGetByKeyQuery prepared get-by-key query}.
 */
public interface IInternalPreparedGetByKeyQuery extends IPreparedGetByKeyQuery {
}
