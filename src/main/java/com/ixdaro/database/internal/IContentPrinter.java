package com.ixdaro.database.internal;

/**
 * Prints the content of a version of a database to the log.
 */
public interface IContentPrinter {

	/**
	 * @param maxRows the most rows printed per table
	 */
	void printTables(int maxRows);

	/**
	 * @param tableName a table
	 * @param maxRows the most rows printed
	 */
	void printTable(String tableName, int maxRows);

	/** Prints the size of each table. */
	void printTableSizes();
}
