package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.internal.AContentPrinter;
import com.ixdaro.database.internal.IContentPrinter;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

/**
 * Internal view of a version of a database.
 */
public interface IInternalDatabaseVersion extends IDatabaseVersion, IVersion {

	@Override
	IInternalQueryRunner getQueryRunner();

	@Override
	IInternalQueryManager getQueryManager();

	@Override
	IEpoch getEpoch();

	@Override
	default long getEpochId() {
		return getEpoch().getId();
	}

	/** Keeps this version from being released until {@link #unmark()}. */
	void mark();

	/** Allows this version to be released again. */
	void unmark();

	/**
	 * @param tableName a table
	 * @return the memory used by the table in this version
	 */
	AMemoryStatistic getMemoryStatisticsForTable(String tableName);

	/** @return a printer of the content of this version */
	default IContentPrinter getContentPrinter() {
		final IInternalDatabaseVersion version = this;
		return new AContentPrinter() {
			@Override
			protected IInternalDatabaseVersion databaseVersion() {
				return version;
			}

			@Override
			protected String buildFieldIndexes(final String storeName, final int fieldId, final String fieldName) {
				// A generic version knows no index.
				return "";
			}
		};
	}
}
