package com.ixdaro.tech.partitioning.api.builder;

/**
 * A builder step that can add a partitioning.
 *
 * @param <T> the builder step reached once the partitioning is added
 */
public interface ICanPartition<T> {

	/**
	 * @param partitioning a partitioning in its readable form, e.g. {@code modulo4(id) | value(date)}
	 * @return the next step
	 */
	T withPartitioning(String partitioning);

	/**
	 * @param field a field partitioned by value: one partition per value
	 * @return the next step
	 */
	T withValuePartitioningOn(String field);

	/**
	 * @param field a field
	 * @param modulo the number of partitions of the field
	 * @return the next step
	 */
	T withModuloPartitioning(String field, int modulo);

	/**
	 * @param modulo the number of partitions
	 * @param fields fields partitioned together by a modulo of their values
	 * @return the next step
	 */
	T withModuloPartitioning(int modulo, String... fields);

	/**
	 * Starts a hierarchical partitioning on a field, partitioned by value unless a special rule
	 * is given for a value.
	 *
	 * @param field the node field
	 * @return the step adding special rules
	 */
	IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<T> withPartitioningOn(String field);
}
