package com.ixdaro.database.datastore.api.description.impl;

import com.ixdaro.database.datastore.api.description.IOptimizationDescription;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Description of an optimization (an index) on one or several fields of a store.
 */
@Getter
@EqualsAndHashCode
public class OptimizationDescription implements IOptimizationDescription {

	/** The names of the fields of the optimization. */
	private final List<String> fieldsNames;

	/** The type of optimization. */
	private final Optimization type;

	/**
	 * @param fieldName the single field of the optimization
	 * @param type the type of optimization
	 */
	public OptimizationDescription(@NonNull final String fieldName, @NonNull final Optimization type) {
		this(Collections.singletonList(fieldName), type);
	}

	/**
	 * @param fieldsNames the fields of the optimization
	 * @param type the type of optimization
	 */
	public OptimizationDescription(@NonNull final List<String> fieldsNames, @NonNull final Optimization type) {
		this.fieldsNames = List.copyOf(fieldsNames);
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type + " on " + this.fieldsNames;
	}
}
