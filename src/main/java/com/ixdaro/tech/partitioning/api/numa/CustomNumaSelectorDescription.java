package com.ixdaro.tech.partitioning.api.numa;

import com.ixdaro.tech.partitioning.api.IPartitioningDescription;

import lombok.Value;

/** Custom NUMA node selector. */
@Value
public class CustomNumaSelectorDescription implements INumaSelectorDescription {

	/**
	 * The partitioning to use.
	 * <p>
	 * All fields described by the partitioning should have index columns and all paths from index fields to the
	 * partitioned store should be introduced by link fields described in the partitioning.
	 */
	IPartitioningDescription partitioning;
}
