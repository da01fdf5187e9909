package com.ixdaro.database.api.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.internal.query.DatabaseQueryValidator;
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
 * A query listing the given fields of the rows of a table that match a condition.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
@Getter
@Builder(buildMethodName = "buildInternal")
public final class ListQuery {

	/** Queries with this limit will return all matching tuples. */
	public static final int NO_SIZE_LIMIT = 0;

	private static final IPartitioning DEFAULT_PARTITIONING = ConstantPartitioning.INSTANCE;

	private static final INumaNodeSelector DEFAULT_NUMA_SELECTOR = INumaNodeSelector.identity();

	/**
	 * One immutable empty map shared by every query built without tags.
	 */
	private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

	/**
	 * The table to scan.
	 */
	@NonNull
	private final String baseTable;

	/**
	 * Optional condition to apply. The default is the {@link BaseConditions#TRUE constant true condition}.
	 */
	@Builder.Default
	@NonNull
	private final ICondition condition = BaseConditions.TRUE;

	/**
	 * The fields to retrieve.
	 */
	@NonNull
	private final List<AliasedField> fields;

	/**
	 * The maximum number of rows to return; set to {@link #NO_SIZE_LIMIT no limit} by default.
	 */
	@Builder.Default
	private final int limit = NO_SIZE_LIMIT;

	/**
	 * Optional query tags; empty by default.
	 */
	@Builder.Default
	@NonNull
	private final Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

	/**
	 * Constructs a new {@link ListQueryBuilder} with the same query parameters as this query.
	 * 
	 * @return the associated {@link ListQueryBuilder}.
	 */
	public ListQueryBuilder toBuilder() {
		// Starts from the current values, so building from this builder validates again. The
		// fields list and the tags map are handed over as they are, not copied.
		return ListQuery.builder()
				.baseTable(this.baseTable)
				.condition(this.condition)
				.fields(this.fields)
				.limit(this.limit)
				.queryTags(this.queryTags);
	}

	/**
	 * @return a description of the query.
	 * @implNote /!\ do not use {@link Object#toString()} for this purpose. /!\
	 */
	public String describe() {
		// Spells out each property explicitly so the text does not depend on the generated
		// toString.
		return this.getClass().getSimpleName() + "(baseTable='" + this.getBaseTable() + "', condition="
				+ this.getCondition()
				+ ", fields=" + this.getFields() + ", limit=" + this.getLimit() + ", queryTags=" + this.queryTags + ")";
	}

	/**
	 * Builder for {@link ListQuery}s.
	 * 
	 */
	public static class ListQueryBuilder {

		/**
		 * Creates a {@link ListQuery} from this builder's parameters.
		 * 
		 * @return a newly created {@link ListQuery}.
		 */
		public ListQuery build() {
			// buildInternal is the raw Lombok build; going through this method is what makes every
			// built query pass validation.
			var result = this.buildInternal();
			DatabaseQueryValidator.validateListQuery(result);
			return result;
		}

	}
}
