package com.ixdaro.database.api.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.internal.query.DatabaseQueryValidator;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * A query listing the distinct combinations of the given fields among the rows of a table that
 * match a condition.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
@Getter
@Builder(toBuilder = true, buildMethodName = "buildInternal")
public final class DistinctQuery {

	/** The table to scan. */
	@NonNull
	private final String baseTable;

	/** The condition the rows must match; the constant true condition by default. */
	@Builder.Default
	@NonNull
	private final ICondition condition = BaseConditions.TRUE;

	/** The fields whose distinct combinations are returned. */
	@NonNull
	private final List<AliasedField> fields;

	/** The maximum number of rows to return; no limit by default. */
	@Builder.Default
	private final int limit = ListQuery.NO_SIZE_LIMIT;

	/** The query tags; empty by default. */
	@Builder.Default
	@NonNull
	private final Map<String, String> queryTags = Map.of();

	/**
	 * @return a description of the query
	 */
	public String describe() {
		return this.getClass().getSimpleName() + "(baseTable='" + this.baseTable + "', condition=" + this.condition
				+ ", fields=" + this.fields + ", limit=" + this.limit + ", queryTags=" + this.queryTags + ")";
	}

	/** Builder of {@link DistinctQuery}s. */
	public static class DistinctQueryBuilder {

		/**
		 * Creates the query and validates it.
		 *
		 * @return the query
		 */
		public DistinctQuery build() {
			final DistinctQuery result = this.buildInternal();
			DatabaseQueryValidator.validateDistinctQuery(result);
			return result;
		}
	}
}
