/*
 * Holds a distinct query until parameter values are chosen, then passes the query and values to
 * the subclass's continueWith, which builds the runner. withParameters validates the map against
 * the query condition before handing off, while withoutParameters sends an empty map without
 * validating.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IDistinctQueryBuilder.IDistinctQueryRunner;

import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class ANeedValueDistinctQueryRunner
	implements IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner>
{

	/** The {@link DistinctQuery} for which values need to be provided. */
	private final DistinctQuery query;

	@Override
	public IDistinctQueryRunner withoutParameters() {
		return this.continueWith(this.query, Map.of());
	}

	@Override
	public IDistinctQueryRunner withParameters(Map<String, Object> variables) {
		ConditionCompilerUtils.validatePreparedQueriesNamedParameters(
				this.query.getCondition(), variables);
		return this.continueWith(this.query, variables);
	}

	/**
	 * Receives either an empty map or one that passed validation, always with the same stored
	 * query.
	 */
	protected abstract IDistinctQueryRunner continueWith(
			final DistinctQuery query, final Map<String, Object> variables);

}
