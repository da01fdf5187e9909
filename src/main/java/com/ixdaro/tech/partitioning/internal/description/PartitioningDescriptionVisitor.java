/*
 * Dispatches a partitioning description to exactly one of five handlers, using a chain of
 * pattern-matching instanceof tests, in a value-returning variant and a consumer variant. Both
 * variants test the types in the same order: constant, adaptive, multi-field modulo, hierarchical,
 * and finally the general PartitioningDescription. Because the general type is tested last, a
 * description that is also an instance of an earlier type always goes to that earlier handler. A
 * description matching none of these types ends in an IxdaRoRuntimeException naming its class.
 */
package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.api.AdaptivePartitioningDescription;
import com.ixdaro.tech.partitioning.api.ConstantPartitioningDescription;
import com.ixdaro.tech.partitioning.api.HierarchicalPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.PartitioningDescription;

import java.util.function.Consumer;
import java.util.function.Function;

/** Class to dispatch on the type of a partitioning description, cannot be extended. */
public final class PartitioningDescriptionVisitor {

	/**
	 * Holds static dispatch methods only, so it is never instantiated.
	 */
	private PartitioningDescriptionVisitor() {
	}

	/**
	 * Returns whatever the chosen handler returns, and the other handlers are never called.
	 */
	public static <T> T switchOnType(
			final IPartitioningDescription partitioningDescription,
			final Function<ConstantPartitioningDescription, T> constantPartitioningHandler,
			final Function<HierarchicalPartitioningDescription, T> hierarchicalPartitioningHandler,
			final Function<MultipleFieldsModuloPartitioningDescription, T> multiFieldsModuloPartitioningHandler,
			final Function<AdaptivePartitioningDescription, T> adaptivePartitioningHandler,
			final Function<PartitioningDescription, T> singleOrCartesianPartitioningHandler
	) {
		// The tests run in an order different from the parameter order, so the catch-all
		// PartitioningDescription branch must stay last for the more specific branches to be
		// reached.
		if (partitioningDescription instanceof final ConstantPartitioningDescription constantPartitioningDescription) {
			return constantPartitioningHandler.apply(constantPartitioningDescription);
		} else if (partitioningDescription instanceof final AdaptivePartitioningDescription adaptive) {
			return adaptivePartitioningHandler.apply(adaptive);
		} else if (partitioningDescription instanceof final MultipleFieldsModuloPartitioningDescription multi) {
			return multiFieldsModuloPartitioningHandler.apply(multi);
		} else if (partitioningDescription instanceof final HierarchicalPartitioningDescription hierarchical) {
			return hierarchicalPartitioningHandler.apply(hierarchical);
		} else if (partitioningDescription instanceof final PartitioningDescription singleOrCartesian) {
			return singleOrCartesianPartitioningHandler.apply(singleOrCartesian);
		}
		// A null description matches no branch, so reaching this line calls getClass() on null and
		// raises a NullPointerException instead of this exception.
		throw new IxdaRoRuntimeException(
				"Unexpected type of partitioning description "
						+ partitioningDescription.getClass().getName()
		);
	}

	/**
	 * Has the same dispatch order as switchOnType, for callers that only need a side effect and no
	 * result.
	 */
	public static void switchOnTypeConsumer(
			final IPartitioningDescription partitioningDescription,
			final Consumer<ConstantPartitioningDescription> constantPartitioningHandler,
			final Consumer<HierarchicalPartitioningDescription> hierarchicalPartitioningHandler,
			final Consumer<MultipleFieldsModuloPartitioningDescription> multiFieldsModuloPartitioningHandler,
			final Consumer<AdaptivePartitioningDescription> adaptivePartitioningHandler,
			final Consumer<PartitioningDescription> singleOrCartesianPartitioningHandler
	) {
		if (partitioningDescription instanceof final ConstantPartitioningDescription constantPartitioningDescription) {
			constantPartitioningHandler.accept(constantPartitioningDescription);
		} else if (partitioningDescription instanceof final AdaptivePartitioningDescription adaptive) {
			adaptivePartitioningHandler.accept(adaptive);
		} else if (partitioningDescription instanceof final MultipleFieldsModuloPartitioningDescription multi) {
			multiFieldsModuloPartitioningHandler.accept(multi);
		} else if (partitioningDescription instanceof final HierarchicalPartitioningDescription hierarchical) {
			hierarchicalPartitioningHandler.accept(hierarchical);
		} else if (partitioningDescription instanceof final PartitioningDescription singleOrCartesian) {
			singleOrCartesianPartitioningHandler.accept(singleOrCartesian);
		} else {
			// As in switchOnType, an unmatched type fails here, and a null description fails with
			// a NullPointerException instead.
			throw new IxdaRoRuntimeException(
					"Unexpected type of partitioning description "
							+ partitioningDescription.getClass().getName()
			);
		}
	}

}
