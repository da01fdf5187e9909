/*
 * Pairs a distinct query with its compiled form; parameter names and the result format are read
 * from the compiled query, while the original query is kept only to be returned by
 * getUnderlyingQuery.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.IInternalPreparedDistinctQuery;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DatastorePreparedDistinctQuery implements IInternalPreparedDistinctQuery {

	@Getter
	private final CompiledQuery compiledQuery;

	@Getter
	private final DistinctQuery underlyingQuery;

	@Override
	public List<String> getParameterNames() {
		return this.compiledQuery.getParameterNames();
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		return this.compiledQuery.getQueryResultFormat();
	}
}
