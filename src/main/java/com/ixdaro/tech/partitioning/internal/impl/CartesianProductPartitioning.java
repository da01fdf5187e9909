package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import java.io.Serial;

/**
 * Cartesian product of the partitionings of several fields, each by its function.
 */
public class CartesianProductPartitioning extends ACartesianPartitioning {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * @param fields the fields, sorted
	 * @param functions the function of each field
	 */
	public CartesianProductPartitioning(final int[] fields, final IntIntFunction[] functions) {
		super(fieldDimensions(fields, functions));
	}
}
