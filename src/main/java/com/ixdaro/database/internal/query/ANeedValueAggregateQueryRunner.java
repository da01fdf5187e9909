package com.ixdaro.database.internal.query;

import com.ixdaro.database.internal.query.IAggregateQueryBuilder.IAggregateQueryRunner;

import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Implementation of {@link IAggregateQueryBuilder.INeedValues} for {@link AggregateQuery} that
 * delegates continuing to {@link #continueWith(AggregateQuery, Map)}.
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class ANeedValueAggregateQueryRunner
	implements IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> {

	/** The {@link AggregateQuery} for which values need to be provided. */
	private final AggregateQuery query;

	@Override
	public final IAggregateQueryRunner withoutParameters() {
		// Named-parameter validation is skipped here; continueWith receives the stored query with
		// an empty immutable map.
		return this.continueWith(this.query, Map.of());
	}

	@Override
	public final IAggregateQueryRunner withParameters(Map<String, Object> variables) {
		// Checks the supplied names against the query condition, so a mismatch throws before
		// continueWith is reached.
		ConditionCompilerUtils.validatePreparedQueriesNamedParameters(
				this.query.getCondition(), variables);
		return this.continueWith(this.query, variables);
	}

	/**
	 * Receives the stored query unchanged together with the parameter values to bind.
	 */
	protected abstract IAggregateQueryRunner continueWith(
			final AggregateQuery query, final Map<String, Object> variables);

}
