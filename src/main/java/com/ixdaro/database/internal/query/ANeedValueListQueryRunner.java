/*
 * Keeps an internal list query and turns it into a list query runner once its parameter values are
 * supplied; both entry points end in the subclass's continueWith, so each runner the subclass
 * builds shares the same query object.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryRunner;

import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Abstract implementation of {@link IListQueryBuilder.INeedValues} delegating continuing to {@link
 * #continueWith(InternalListQuery, Map)}.
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class ANeedValueListQueryRunner
	implements IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> {

	/** The {@link InternalListQuery} for which values need to be provided. */
	private final InternalListQuery query;

	@Override
	public IListQueryRunner withoutParameters() {
		return this.continueWith(this.query, Map.of());
	}

	@Override
	public IListQueryRunner withParameters(final Map<String, Object> variables) {
		// Validation runs before continueWith, so a map that does not fit the condition's named
		// parameters fails here, and the subclass never sees it.
		ConditionCompilerUtils.validatePreparedQueriesNamedParameters(
				this.query.getCondition(), variables);
		return this.continueWith(this.query, variables);
	}

	protected abstract IListQueryRunner continueWith(
			final InternalListQuery query, final Map<String, Object> parameterValues);

}
