/*
 * Wraps a compiled get-by-key query and hands every accessor to it, including the underlying query
 * and the key fields' dictionaries, so the compiled query is the only state held.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.IInternalPreparedGetByKeyQuery;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DatastorePreparedGetByKeyQuery implements IInternalPreparedGetByKeyQuery {

	@Getter
	private final CompiledGetByKey compiledQuery;

	/**
	 * Unlike the distinct and list wrappers, the underlying query is not stored here but read from
	 * the compiled query.
	 */
	@Override
	public GetByKeyQuery getUnderlyingQuery() {
		return this.compiledQuery.getUnderlyingQuery();
	}

	@Override
	public List<String> getParameterNames() {
		return this.compiledQuery.getParameterNames();
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		return this.compiledQuery.getQueryResultFormat();
	}

	@Override
	public IDictionaryProvider getKeyFieldsDictionaries() {
		return this.compiledQuery.getKeyFieldsDictionaries();
	}
}
