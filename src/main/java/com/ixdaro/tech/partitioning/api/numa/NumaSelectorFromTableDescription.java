package com.ixdaro.tech.partitioning.api.numa;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * NUMA selector using the calling partition index as the NUMA node. This is usually not suitable as NUMA node N is
 * applied to the parts of the partitioned stores that are in the partition of index N, which might not be the
 * partitions preferred by that NUMA node.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class NumaSelectorFromTableDescription implements INumaSelectorDescription {

	/** The fields to use to select NUMA node. Null means all field. */
	Set<String> fields;

	/**
	 * Selects based on the listed fields. The partition index is then used as NUMA node.
	 *
	 * @param fields
	 *            The fields used to select the partition index
	 * @return The selector
	 */
	public static NumaSelectorFromTableDescription onFields(final Set<String> fields) {
		// The set is kept as given, so passing null here also means all fields, the same as
		// onAllFields(). An empty set is not turned into null.
		return new NumaSelectorFromTableDescription(fields);
	}

	/**
	 * Selects based on all fields that can be reached from the selecting table.
	 *
	 * @return The selector
	 */
	public static NumaSelectorFromTableDescription onAllFields() {
		// null ~ all
		return new NumaSelectorFromTableDescription(null);
	}
}
