package com.ixdaro.database.datastore.private_.query.plan;

/** Holds the constants related to the cost of search operations. */
public final class SearchCostConstants {

	/** Cost to grab a row again from a set of rows. */
	public static final int SEARCH_COST_REVERT = 1;

	/** Cost to grab multiple rows again from a set of rows. */
	public static final int SEARCH_COST_REVERT_MULTIPLE = 6;

	/** Cost to grab all rows from the partition. */
	public static final int ALL_PARTITION_MATCH_COST = 20;

	/** Cost to scan a row and apply a condition on a field storing a primitive value. */
	public static final int SEARCH_COST_SCAN_PRIMITIVE = 10;

	/** Cost to scan a row and apply a condition on a field storing an object. */
	public static final int SEARCH_COST_SCAN_OBJECT = 1000;

	/** Cost to scan a row and apply a condition that is custom to the query. */
	public static final int SEARCH_COST_SCAN_CONDITION = 10000;

	/** Cost to apply a custom condition on an indexed by another field. */
	public static final int SEARCH_COST_CHECK_CONDITION = 10000;

	/**
	 * Cost to deny and scan a row a row and apply a condition on a field storing a primitive value.
	 */
	public static final int SEARCH_COST_SCAN_SWAPPED_PRIMITIVE = 100000;

	/** Cost to deny and scan a row a row and apply a condition on a field storing an object. */
	public static final int SEARCH_COST_SCAN_SWAPPED_OBJECT = 1000000;

	/** Efficiency default for a negative search (meaning a search that scan everything). */
	public static final int SEARCH_EFFICIENCY_DEFAULT = 0;

	/**
	 * Holds only static constants, so it is never instantiated. The costs are relative units used
	 * for comparison: an object-field scan (1000) counts as 100 primitive scans (10), and a
	 * swapped object scan (1000000) is ten times a swapped primitive one (100000).
	 */
	private SearchCostConstants() {
		// Disables constructor.
	}
}
