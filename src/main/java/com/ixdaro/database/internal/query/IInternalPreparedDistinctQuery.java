package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;

/**
 * Internal view of a {@link IPreparedDistinctQuery prepared distinct query}.
 */
public interface IInternalPreparedDistinctQuery extends IPreparedDistinctQuery {

	/** @return the distinct query this one was prepared from */
	DistinctQuery getUnderlyingQuery();
}
