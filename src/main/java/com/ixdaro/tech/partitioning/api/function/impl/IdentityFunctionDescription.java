/*
 * Describes the partitioning that gives each distinct field value its own partition: it returns
 * the shared identity function and renders itself as value, followed by the field names.
 */
package com.ixdaro.tech.partitioning.api.function.impl;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import java.util.Collection;

/**
 * Partitioning by value: one partition per value of the field.
 */
public final class IdentityFunctionDescription implements IPartitioningFunctionDescription {

	/** The only instance. */
	public static final IPartitioningFunctionDescription INSTANCE = new IdentityFunctionDescription();

	private IdentityFunctionDescription() {
	}

	@Override
	public IntIntFunction toFunction() {
		return PartitioningUtil.IdentityFunction.INSTANCE;
	}

	@Override
	public String toHumanString(final Collection<String> fields) {
		// Fields a and b give "value(a, b)"; an empty collection gives "value()".
		return "value(" + String.join(", ", fields) + ")";
	}

	@Override
	public String toString() {
		return "value";
	}
}
