package com.ixdaro.tech.partitioning.api.function;

import java.util.Collection;
import java.util.List;

/**
 * Description of a partitioning function, from which the function is made.
 */
public interface IPartitioningFunctionDescription {

	/**
	 * @return the function
	 */
	IntIntFunction toFunction();

	/**
	 * @param fields the fields the function applies to
	 * @return a readable form, e.g. {@code modulo4(id)}
	 */
	String toHumanString(Collection<String> fields);

	/**
	 * @param field the field the function applies to
	 * @return a readable form, e.g. {@code modulo4(id)}
	 */
	default String toHumanString(final String field) {
		return toHumanString(List.of(field));
	}
}
