package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.partitioning.internal.impl.ACartesianPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;

/**
 * Visitor of the kinds of partitioning.
 *
 * @param <T> the type of the result
 */
public interface IPartitioningVisitor<T> {

	/**
	 * @param partitioning a constant, single field or cartesian partitioning
	 * @return the result
	 */
	T visit(ACartesianPartitioning partitioning);

	/**
	 * @param partitioning a multiple fields modulo partitioning
	 * @return the result
	 */
	T visit(MultipleFieldsModuloPartitioning partitioning);

	/**
	 * @param partitioning a hierarchical partitioning
	 * @return the result
	 */
	T visit(HierarchicalPartitioning partitioning);

	/**
	 * @param partitioning an adaptive partitioning
	 * @return the result
	 */
	T visit(AdaptivePartitioning partitioning);
}
