package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import java.io.Serial;

/**
 * Base of the partitionings made of a cartesian partitioning of standalone fields and of another
 * partitioning of the other fields.
 */
public abstract class APartitioningWithCartesianAsSubPartitioning implements IPartitioning {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The cartesian partitioning of the standalone fields. */
	protected final CartesianSubPartitioning cartesianSubPartitioning;

	/**
	 * @param cartesianSubPartitioning the cartesian partitioning of the standalone fields
	 */
	protected APartitioningWithCartesianAsSubPartitioning(final CartesianSubPartitioning cartesianSubPartitioning) {
		this.cartesianSubPartitioning = cartesianSubPartitioning;
	}

	/**
	 * @return the cartesian partitioning of the standalone fields
	 */
	public CartesianSubPartitioning getCartesianSubPartitioning() {
		return this.cartesianSubPartitioning;
	}

	/**
	 * The cartesian part of a {@link APartitioningWithCartesianAsSubPartitioning}; it is also a
	 * partitioning on its own.
	 */
	public static class CartesianSubPartitioning extends ACartesianPartitioning {

		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * @param fields the standalone fields, sorted
		 * @param functions the function of each field
		 */
		public CartesianSubPartitioning(final int[] fields, final IntIntFunction[] functions) {
			super(fieldDimensions(fields, functions));
		}
	}
}
