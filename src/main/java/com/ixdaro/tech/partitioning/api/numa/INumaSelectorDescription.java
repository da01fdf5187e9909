package com.ixdaro.tech.partitioning.api.numa;

/** NUMA node selector. */
public sealed interface INumaSelectorDescription
		permits NumaSelectorFromTableDescription, NumaSelectorFromJoinDescription, CustomNumaSelectorDescription {
}
