package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.impl.ACartesianPartitioning;
import java.io.Serial;

/**
 * Partitioning on one field by one function: the partition id is the function of the field.
 */
public class SinglePartitioning extends ACartesianPartitioning {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * @param field the partitioning field
	 * @param function the partitioning function
	 */
	public SinglePartitioning(final int field, final IntIntFunction function) {
		super(fieldDimensions(new int[] {field}, new IntIntFunction[] {function}));
	}
}
