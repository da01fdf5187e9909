package com.ixdaro.tech.partitioning.api.function;

import java.io.Serializable;
import java.util.Collection;

/**
 * A partitioning function: maps the value of a field (a dictionary position, never negative) to
 * a partition coordinate.
 */
public interface IntIntFunction extends Serializable {

	/**
	 * @param input the value of the field
	 * @return the coordinate
	 */
	int compute(int input);

	/**
	 * Computes this function's coordinate from the coordinate another function gave for the same
	 * value. Only valid when {@link #isFunctionOf(IntIntFunction)} holds for that function.
	 *
	 * @param other the other function
	 * @param otherOutput its coordinate
	 * @return this function's coordinate
	 */
	int compute(IntIntFunction other, int otherOutput);

	/**
	 * @return whether the value can be found back from the coordinate
	 */
	boolean isInvertible();

	/**
	 * @param output a coordinate
	 * @return the value giving it, for an invertible function
	 */
	int inverse(int output);

	/**
	 * @return the number of coordinates this function gives, {@code -999} when unbounded
	 */
	int getCardinality();

	/**
	 * @param other another function
	 * @return whether this function's coordinate can be computed from the other's coordinate
	 */
	boolean isFunctionOf(IntIntFunction other);

	/**
	 * @param fields the fields the function applies to
	 * @return a readable form, e.g. {@code modulo4(id)}
	 */
	String toHumanString(Collection<String> fields);

	/**
	 * @return the description this function was made from
	 */
	IPartitioningFunctionDescription getDescription();

	/**
	 * Checks an input value: field values used for partitioning are dictionary positions.
	 *
	 * @param input the value
	 * @throws IllegalArgumentException if the value is negative
	 */
	default void checkInputPartitioningValue(final int input) {
		if (input < 0) {
			throw new IllegalArgumentException(
					"A partitioning value must not be negative: " + input + " given to " + this);
		}
	}
}
