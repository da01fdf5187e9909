package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.ListQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks the query objects when they are built.
 */
public final class DatabaseQueryValidator {

	private DatabaseQueryValidator() {}

	/**
	 * Checks a list query: its limit is {@link ListQuery#NO_SIZE_LIMIT} or positive, and its fields
	 * have distinct aliases.
	 *
	 * @param query the query
	 * @throws IllegalArgumentException when the query is not valid
	 */
	public static void validateListQuery(final ListQuery query) {
		checkLimit(query.getLimit());
		validateAliases(query.getFields());
	}

	/**
	 * Checks a distinct query by the rules of a list query.
	 *
	 * @param query the query
	 * @throws IllegalArgumentException when the query is not valid
	 */
	public static void validateDistinctQuery(final DistinctQuery query) {
		checkLimit(query.getLimit());
		validateAliases(query.getFields());
	}

	/**
	 * Checks an aggregate query: it has a condition, a positive chunk size, and its group-by fields
	 * have distinct aliases.
	 *
	 * @param query the query
	 * @throws IllegalArgumentException when the query is not valid
	 */
	public static void validateAggregateQuery(final AggregateQuery query) {
		if (query.getCondition() == null) {
			throw new IllegalArgumentException("The condition of an aggregate query must be set.");
		}
		if (query.getChunkSize() <= 0) {
			throw new IllegalArgumentException(
					"The chunk size of an aggregate query must be positive, but was " + query.getChunkSize() + ".");
		}
		validateAliases(query.getGroupByFields());
	}

	private static void checkLimit(final int limit) {
		if (limit < 0) {
			throw new IllegalArgumentException(
					"The limit of a query must be positive, or " + ListQuery.NO_SIZE_LIMIT + " for no limit, but was " + limit + ".");
		}
	}

	private static void validateAliases(final List<AliasedField> fields) {
		final Set<String> aliases = new HashSet<>();
		for (final AliasedField field : fields) {
			if (!aliases.add(field.getAlias())) {
				throw new IllegalArgumentException(
						"The alias '" + field.getAlias() + "' is given to more than one field in " + fields + ".");
			}
		}
	}
}
