package com.ixdaro.tech.partitioning.api.builder;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

/**
 * Steps of the description of a node of a hierarchical partitioning.
 */
public interface IPartitioningNodeDescriptionBuilder {

	/**
	 * A node whose values can get special rules; other partitionings can follow.
	 *
	 * @param <T> the builder step reached once the partitioning is done
	 */
	interface ICanHaveSpecialPartitioningRule<T> extends ICanPartition<T> {

		/**
		 * Records whose node field holds the value are partitioned by the function on the field
		 * instead of by the value of the node field.
		 *
		 * @param value a value of the node field
		 * @param field the field partitioning those records
		 * @param function the function of that field
		 * @return this step
		 */
		ICanHaveSpecialPartitioningRule<T> withSpecialPartitioningRule(
				Object value, String field, IPartitioningFunctionDescription function);

		/**
		 * @return the next step, with the partitioning done
		 */
		T done();
	}
}
