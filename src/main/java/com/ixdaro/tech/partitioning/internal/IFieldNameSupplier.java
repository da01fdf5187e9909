package com.ixdaro.tech.partitioning.internal;

import java.util.function.IntFunction;

/**
 * Interface used to resolve field names from indices.
 */
@FunctionalInterface
public interface IFieldNameSupplier extends IntFunction<String> {

	/**
	 * Redeclared from IntFunction only to name the argument as a field index.
	 */
	@Override
	String apply(int fieldIndex);

}
