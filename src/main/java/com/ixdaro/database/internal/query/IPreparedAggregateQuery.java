package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;

import java.util.List;

/**
 * A prepared {@link AggregateQuery}.
 */
public interface IPreparedAggregateQuery extends IPreparedQuery {

	/** @return the aggregate query this one was prepared from */
	AggregateQuery getUnderlyingQuery();

	@Override
	List<String> getParameterNames();

	/**
	 * An aggregate query gives an {@link IAggregateQueryResult}, whose cursor carries its own
	 * formats: it has no row format.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	default IQueryResultFormat getQueryResultFormat() {
		throw new UnsupportedOperationException(
				"An aggregate query has no row format; read the formats from its IAggregateQueryResult cursor.");
	}
}
