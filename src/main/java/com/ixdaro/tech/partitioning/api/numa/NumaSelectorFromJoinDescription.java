package com.ixdaro.tech.partitioning.api.numa;

import lombok.Value;

/**
 * NUMA nodes of a table's partitions taken from the partitions its reference points to.
 */
@Value
public class NumaSelectorFromJoinDescription implements INumaSelectorDescription {
	/** The name of the reference. */
	String referenceName;
}
