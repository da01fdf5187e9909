package com.ixdaro.database.api;

import com.ixdaro.database.internal.AContentPrinter;

/**
 * Prints information about a database to the log.
 */
public final class DatabasePrinter {

	private DatabasePrinter() {}

	/**
	 * Logs the size of each table of a version.
	 *
	 * @param version the version
	 */
	public static void printTableSizes(final IDatabaseVersion version) {
		AContentPrinter.printTableSizes(version.getQueryRunner().statistics(), version.getEpochId());
	}
}
