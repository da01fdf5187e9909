/*
 * Pairs a list query with its compiled form and reads parameter names, result format, partitioning
 * and NUMA selector from the compiled query. getInternalListQuery combines the two, taking filters
 * and fields from the public query and placement from the compiled one.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DatastorePreparedListQuery implements IInternalPreparedListQuery {

	@Getter
	private final CompiledQuery compiledQuery;

	@Getter
	private final ListQuery underlyingQuery;

	@Override
	public List<String> getParameterNames() {
		return this.compiledQuery.getParameterNames();
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		return this.compiledQuery.getQueryResultFormat();
	}

	@Override
	public IPartitioning getPartitioning() {
		return this.compiledQuery.getPartitioning();
	}

	@Override
	public INumaNodeSelector getNumaNodeSelector() {
		return this.compiledQuery.getNumaNodeSelector();
	}

	/**
	 * Builds a new internal query on every call, converting the public list query and stamping it
	 * with the compiled query's partitioning and NUMA selector so execution follows the same
	 * placement the query was compiled for.
	 */
	public InternalListQuery getInternalListQuery() {
		return InternalListQuery.fromPublicListQuery(this.underlyingQuery)
				.toBuilder()
				.partitioning(this.getPartitioning())
				.numaNodeSelector(this.getNumaNodeSelector())
				.buildInternal();
	}
}
