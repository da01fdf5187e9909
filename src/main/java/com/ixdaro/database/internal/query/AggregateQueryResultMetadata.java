/*
 * Bundles the aggregated elements, the per-field dictionaries and the coordinate format that
 * describe an aggregate query result, with Lombok generating the getters. The constructor checks
 * that every coordinate field has a dictionary and otherwise throws IllegalArgumentException;
 * dictionaries for fields outside the format are allowed.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import lombok.Getter;

@Getter
public class AggregateQueryResultMetadata {

	private final Collection<? extends IAggregatedElement> aggregatedElements;
	private final Map<String, IDictionary<Object>> dictionaries;
	private final ICoordinatesFormat coordinatesFormat;

	public AggregateQueryResultMetadata(
			final Collection<? extends IAggregatedElement> aggregatedElements,
			final Map<String, IDictionary<Object>> dictionaries,
			final ICoordinatesFormat coordinatesFormat) {
		this.aggregatedElements = aggregatedElements;
		this.dictionaries = dictionaries;
		this.coordinatesFormat = coordinatesFormat;
		// A failed check aborts construction, so no instance with a coordinate field lacking a
		// dictionary is created; for example, fields [a, b] with dictionaries only for a fails on
		// b.
		validateDictionaries(dictionaries, coordinatesFormat);
	}

	private static void validateDictionaries(
			final Map<String, ? extends IDictionary<?>> dictionaries,
			final ICoordinatesFormat coordinatesFormat) {
		final Predicate<String> isFieldWithoutDictionary  = field -> !dictionaries.containsKey(field);
		if (coordinatesFormat.getFieldNames().stream().anyMatch(isFieldWithoutDictionary)) {
			throw new IllegalArgumentException(
					"Each coordinate field " + coordinatesFormat.getFieldNames() + " should be part of " + dictionaries.keySet());
		}
	}
}
