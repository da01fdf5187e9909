package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One form for every query sent to an external database: list, distinct, get-by-key and
 * aggregate queries all become a selection of fields (plain, distinct or grouped), a condition
 * with its parameter values, aggregations, a limit and a timeout.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UnifiedApiQuery {

	/** The base table. */
	String baseTableName;

	/** The selected fields (the group-by fields of an aggregate query). */
	List<AliasedField> selectedFields;

	/** The condition. */
	ICondition condition;

	/** The values of the parameters of the condition, by name. */
	Map<String, Object> parameterValues;

	/** The aggregations; empty unless the query is an aggregate query. */
	List<? extends IAggregatedElement> aggregations;

	/** Whether only distinct rows are returned. */
	boolean distinct;

	/** The maximum number of rows, {@link ListQuery#NO_SIZE_LIMIT} for no limit. */
	int limit;

	/** The time the query may take, {@code null} for no limit. */
	Duration timeout;

	/** The query tags. */
	Map<String, String> queryTags;

	/**
	 * @param query a distinct query
	 * @param parameterValues the values of its parameters
	 * @param timeout the time it may take, or {@code null}
	 * @return the unified query
	 */
	public static UnifiedApiQuery from(final DistinctQuery query, final Map<String, Object> parameterValues, final Duration timeout) {
		return new UnifiedApiQuery(query.getBaseTable(), query.getFields(), query.getCondition(),
				parameterValues, List.of(), true, query.getLimit(), timeout, query.getQueryTags());
	}

	/**
	 * @param query a list query
	 * @param parameterValues the values of its parameters
	 * @param timeout the time it may take, or {@code null}
	 * @return the unified query
	 */
	public static UnifiedApiQuery from(final InternalListQuery query, final Map<String, Object> parameterValues, final Duration timeout) {
		return new UnifiedApiQuery(query.getBaseTable(), query.getFields(), query.getCondition(),
				parameterValues, List.of(), false, query.getLimit(), timeout, query.getQueryTags());
	}

	/**
	 * @param query an aggregate query
	 * @param parameterValues the values of its parameters
	 * @param timeout the time it may take, or {@code null}
	 * @return the unified query
	 */
	public static UnifiedApiQuery from(final AggregateQuery query, final Map<String, Object> parameterValues, final Duration timeout) {
		return new UnifiedApiQuery(query.getBaseTable(), query.getGroupByFields(), query.getCondition(),
				parameterValues, query.getAggregations(), false, ListQuery.NO_SIZE_LIMIT, timeout, query.getQueryTags());
	}

	/**
	 * @param query a get-by-key query
	 * @param keyCondition the condition on the key fields, with the key values as constants
	 * @return the unified query, limited to one row
	 */
	public static UnifiedApiQuery from(final GetByKeyQuery query, final IConstantCondition keyCondition) {
		return new UnifiedApiQuery(query.getBaseTable(), query.getFields(), keyCondition,
				Map.of(), List.of(), false, 1, null, query.getQueryTags());
	}
}
