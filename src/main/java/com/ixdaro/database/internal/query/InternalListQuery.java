package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;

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
 * A {@link ListQuery} with the options only the program itself may set: the partitioning of the
 * query and its NUMA node selector.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
@Getter
@Builder(toBuilder = true, buildMethodName = "buildInternal")
public final class InternalListQuery {

	/** The table to scan. */
	@NonNull
	private final String baseTable;

	/** The condition the rows must match; the constant true condition by default. */
	@Builder.Default
	@NonNull
	private final ICondition condition = BaseConditions.TRUE;

	/** The fields to retrieve. */
	@NonNull
	private final List<AliasedField> fields;

	/** The maximum number of rows to return; no limit by default. */
	@Builder.Default
	private final int limit = ListQuery.NO_SIZE_LIMIT;

	/** The query tags; empty by default. */
	@Builder.Default
	@NonNull
	private final Map<String, String> queryTags = Map.of();

	/** The partitioning of the query; a single partition by default. */
	@Builder.Default
	@NonNull
	private final IPartitioning partitioning = ConstantPartitioning.INSTANCE;

	/** The NUMA node selector; the identity by default. */
	@Builder.Default
	@NonNull
	@ToString.Exclude
	private final INumaNodeSelector numaNodeSelector = INumaNodeSelector.identity();

	/**
	 * Converts a public list query, with the default partitioning and NUMA node selector.
	 *
	 * @param query the public query
	 * @return the internal query
	 */
	public static InternalListQuery fromPublicListQuery(final ListQuery query) {
		return builder()
				.baseTable(query.getBaseTable())
				.condition(query.getCondition())
				.fields(query.getFields())
				.limit(query.getLimit())
				.queryTags(query.getQueryTags())
				.buildInternal();
	}

	/**
	 * Converts to the public list query, dropping the partitioning and NUMA node selector.
	 *
	 * @return the public query, validated
	 */
	public ListQuery toPublicListQuery() {
		return ListQuery.builder()
				.baseTable(this.baseTable)
				.condition(this.condition)
				.fields(this.fields)
				.limit(this.limit)
				.queryTags(this.queryTags)
				.build();
	}

	/**
	 * @return a description of the query
	 */
	public String describe() {
		return this.getClass().getSimpleName() + "(baseTable='" + this.baseTable + "', condition=" + this.condition
				+ ", fields=" + this.fields + ", limit=" + this.limit + ", queryTags=" + this.queryTags
				+ ", partitioning=" + this.partitioning + ")";
	}

	/** Builder of {@link InternalListQuery}s. */
	public static class InternalListQueryBuilder {

		/**
		 * Creates the query and validates it as a list query.
		 *
		 * @return the query
		 */
		public InternalListQuery build() {
			final InternalListQuery result = this.buildInternal();
			result.toPublicListQuery();
			return result;
		}
	}
}
