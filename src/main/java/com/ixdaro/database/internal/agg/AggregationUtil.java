package com.ixdaro.database.internal.agg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.IMultiFieldAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.impl.MultiFieldAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.types.FieldTypeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Utility class for things related to aggregation in the DatabaseQuery API.
 */
public class AggregationUtil {
	
	private AggregationUtil() {}
	
	/**
	 * Creates a single-field aggregation from the registered aggregation function.
	 */
	public static SingleFieldAggregatedElement createAggregation(String name, FieldPath field, int outputType, String pluginKey) {
		return SingleFieldAggregatedElement.fromRegistry(name, DeprecatedDatabaseApi.getExpression(field), outputType, pluginKey);
	}
	
	/**
	 * Creates a multi-field aggregation from the registered multi-source aggregation function.
	 */
	public static IMultiFieldAggregatedElement createAggregation(String name, List<FieldPath> fields, int outputType, String pluginKey) {
		// The function registered under pluginKey must be multi-source, otherwise the cast throws
		// ClassCastException. An unknown key throws NullPointerException with the message below.
		final var function = (IMultiSourceAggregationFunction) Objects.requireNonNull(
				IGenericAggregationFunction.getFunction(pluginKey),
				() -> "No user defined aggregation function with key " + pluginKey);
		// Expressions keep the order of the given fields.
		return new MultiFieldAggregatedElement(name, fields.stream().map(DeprecatedDatabaseApi::getExpression).toList(), outputType, function);
	}
	
	/**
	 * Creates a contributor count aggregation with the given name.
	 */
	public static SingleFieldAggregatedElement count(String name) {
		return AggregationUtil.createAggregation(name, FieldPath.of("contributors"), Types.TYPE_LONG, "COUNT");
	}

	/**
	 * Creates a contributor count aggregation with the default name.
	 */
	public static SingleFieldAggregatedElement count() {
		// This default name is the one enrichWithContributorsCount looks for, so both must stay in
		// sync.
		return count("contributors.COUNT");
	}

	/** Resolves the actual result type based on the result type and the aggregation function  */
	public static IFieldType resolveOutputType(IAggregatedElement agg) {
		int outputType = agg.getDataType();
		// The result type is always nullable, whatever the aggregation.
		return FieldTypeUtil.from(outputType).nullable(true).build();
	}

	/**
	 * Ensures that an aggregation query has exactly the expected number of columns.
	 *
	 * @param fields The column identifiers
	 * @throws IllegalArgumentException if the 'count' columns condition is not met
	 */
	public static void ensureInputColumnCount(List<?> fields, int expected) {
		if (fields.size() != expected) {
			// A wrong input column count is the caller's error, hence IllegalArgumentException.
			throw new IllegalArgumentException(
					"Aggregation must have exactly " + expected + " columns but " + fields.size() + " were provided");
		}
	}

	/**
	 * Ensures that an aggregation result has exactly the expected number of columns.
	 *
	 * @param fields The column readers
	 * @throws IllegalStateException if the 'count' columns condition is not met
	 */
	public static void ensureResultingColumnCount(List<IPositionalReader> fields, int expected) {
		if (fields.size() != expected) {
			// A wrong result column count is an internal inconsistency, hence
			// IllegalStateException rather than an argument error.
			throw new IllegalStateException(
					"Aggregation must have received "
							+ expected
							+ " columns but instead received "
							+ fields.size());
		}
	}

	/**
	 * Enriches the provided list of aggregations with a contributor count.
	 */
	public static List<? extends IAggregatedElement> enrichWithContributorsCount(List<? extends IAggregatedElement> aggregations) {
		// Detection is by name only: any aggregation named "contributors.COUNT" counts as present,
		// whatever it computes.
		final boolean hasCount = aggregations.stream().anyMatch(agg -> agg.getName().equals("contributors.COUNT"));
		if (hasCount) {
			// The input list itself is returned, not a copy.
			return aggregations;
		} else {
			// Copied so the input list is never modified; an empty input yields a list holding
			// only the count.
			final List<IAggregatedElement> enrichedAggregations = new ArrayList<>(aggregations);
			enrichedAggregations.add(count());
			return enrichedAggregations;
		}
	}
}
