package com.ixdaro.tech.aggregation.internal.element.impl;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A measure aggregating one field.
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class SingleFieldAggregatedElement implements IAggregatedElement {

	@Getter
	private final String name;

	@Getter
	private final String fieldName;

	@Getter
	private final int dataType;

	@Getter
	private final IGenericAggregationFunction aggregationFunction;

	/**
	 * @param name the name of the measure
	 * @param fieldName the expression of the aggregated field
	 * @param dataType the type of the aggregates
	 * @param pluginKey the key of the function in the registry
	 * @return the measure
	 */
	public static SingleFieldAggregatedElement fromRegistry(
			final String name,
			final String fieldName,
			final int dataType,
			final String pluginKey) {
		final IGenericAggregationFunction function = Objects.requireNonNull(
				IGenericAggregationFunction.getFunction(pluginKey),
				() -> "No aggregation function with key " + pluginKey);
		return new SingleFieldAggregatedElement(name, fieldName, dataType, function);
	}

	@Override
	public List<String> getFieldNames() {
		return List.of(this.fieldName);
	}
}
