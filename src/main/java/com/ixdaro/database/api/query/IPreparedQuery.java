package com.ixdaro.database.api.query;

import java.util.List;

/**
 * A query compiled once to be run many times, possibly with parameters.
 */
public interface IPreparedQuery {

	/** @return the names of the parameters the query needs */
	List<String> getParameterNames();

	/** @return the format of the result */
	IQueryResultFormat getQueryResultFormat();
}
