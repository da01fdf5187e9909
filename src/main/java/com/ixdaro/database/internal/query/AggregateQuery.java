package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.condition.BaseCondition;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.FieldDefaults;

/** Object definition of an aggregate query to be run on the DB. */
@Value
@Builder(toBuilder = true)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class AggregateQuery {

	private final static List<AliasedField> DEFAULT_GROUP_BY_FIELDS = List.of();
	private final static IPartitioning DEFAULT_PARTITIONING = ConstantPartitioning.INSTANCE;
	private final static INumaNodeSelector DEFAULT_NUMA_SELECTOR = INumaNodeSelector.identity();
	private final static int DEFAULT_CHUNK_SIZE = 1024;
	private final static Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

	/** The name of the table to be queried. */
	@NonNull
	String baseTable;
	/** The filter or other conditions to filter the input underlying facts. */
	ICondition condition;
	/** The measures to be assessed on the query. */
	@NonNull
	List<? extends IAggregatedElement> aggregations;
	/** The aggregation fields mapped with their aliases. */
	@Builder.Default
	List<AliasedField> groupByFields = DEFAULT_GROUP_BY_FIELDS;
	/** The {@link IPartitioning} to be used during the query. */
	@Builder.Default
	IPartitioning partitioning = DEFAULT_PARTITIONING;
	/** The {@link INumaNodeSelector} to be used for this {@link AggregateQuery}. */
	@Builder.Default
	@ToString.Exclude
	INumaNodeSelector numaNodeSelector = DEFAULT_NUMA_SELECTOR;
	/** The target chunk size for the query results. */
	@Builder.Default
	int chunkSize = DEFAULT_CHUNK_SIZE;
	/** The tags associated with this query. */
	@Builder.Default
	Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

	/**
	 * Returns a human-friendly representation of the {@link AggregateQuery}.
	 *
	 * @return a string describing the {@link AggregateQuery}.
	 */
	public String describe() {
		final String conditionString =
				(this.condition instanceof BaseCondition)
				? ((BaseCondition) this.condition).toString(true)
				: this.condition.toString();
		// Partitioning refers to group-by fields by index; index i is printed as the alias of
		// groupByFields.get(i), so index 0 shows the first group-by alias.
		return new ToStringBuilder(this)
			.append("baseTable", this.baseTable)
			.append("condition", conditionString)
			.append("aggregations", this.aggregations)
			.append("groupByFields", this.groupByFields)
			.append(
					"partitioning",
					this.partitioning.toHumanString(i -> this.groupByFields.get(i).getAlias()))
			.append("chunkSize", this.chunkSize)
			.append("queryTags", this.queryTags)
			.toString();
	}

	/** Builder of {@link AggregateQuery} validating the query when it is built. */
	public static class AggregateQueryBuilder {

		/**
		 * Getters on the builder let callers inspect a partially built query before build().
		 */
		public String getBaseTable() {
			return this.baseTable;
		}

		public List<? extends IAggregatedElement> getAggregations() {
			return this.aggregations;
		}

		/**
		 * Replaces the generated build() so validation always runs. Each $set flag picks the
		 * explicit value, otherwise the shared default.
		 */
		public AggregateQuery build() {
			final AggregateQuery query =
					new AggregateQuery(
							this.baseTable,
							this.condition,
							this.aggregations,
							this.groupByFields$set ? this.groupByFields$value : DEFAULT_GROUP_BY_FIELDS,
							this.partitioning$set ? this.partitioning$value : DEFAULT_PARTITIONING,
							this.numaNodeSelector$set ? this.numaNodeSelector$value : DEFAULT_NUMA_SELECTOR,
							this.chunkSize$set ? this.chunkSize$value : DEFAULT_CHUNK_SIZE,
							this.queryTags$set ? this.queryTags$value : DEFAULT_QUERY_TAGS);
			// The constructor has already null-checked baseTable and aggregations; validation
			// follows, so an invalid query throws and is never returned.
			DatabaseQueryValidator.validateAggregateQuery(query);
			return query;
		}
	}
}
