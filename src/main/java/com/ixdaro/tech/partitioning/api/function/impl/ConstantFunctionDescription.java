/*
 * Describes the partitioning function that puts every value in one partition; a single shared
 * instance hands out the matching function from PartitioningUtil and prints as "constant".
 */
package com.ixdaro.tech.partitioning.api.function.impl;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import java.util.Collection;

/**
 * A function sending every value to the same partition.
 */
public final class ConstantFunctionDescription implements IPartitioningFunctionDescription {

	/** The only instance. */
	public static final IPartitioningFunctionDescription INSTANCE = new ConstantFunctionDescription();

	/**
	 * Private so INSTANCE stays the only description of this kind.
	 */
	private ConstantFunctionDescription() {
	}

	@Override
	public IntIntFunction toFunction() {
		return PartitioningUtil.ConstantFunction.INSTANCE;
	}

	@Override
	public String toHumanString(final Collection<String> fields) {
		// The fields are ignored: the text is the same whatever they are.
		return "constant";
	}

	@Override
	public String toString() {
		return "constant";
	}
}
