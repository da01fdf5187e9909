package com.ixdaro.source.jdbc.api;

import com.ixdaro.source.common.api.ITopic;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

/**
 * Topic for the fetch of JDBC data.
 *
 * @deprecated Use the concrete implementation {@link JdbcTopic} instead.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
@DeprecatedApi(forRemoval = "6.2", rationale = "Use the concrete implementation JdbcTopic instead")
public interface IJdbcTopic extends ITopic, IPreparedStatementSupplier {

	/**
	 * @return the number of threads allocated to append
	 */
	int getNbAppendThreads();

	/**
	 * @return the capacity of the queue that will receive appends to be processed by the append
	 * threads
	 */
	int getAppendQueueSize();

	/**
	 * @return chunk size
	 */
	int getChunkSize();

	/**
	 * Returns the fetch size for each results, i.e. the number of results fetched at a time.
	 *
	 * @return the fetch size
	 *
	 * @see java.sql.Statement#setFetchSize(int)
	 */
	int getFetchSize();

	/**
	 * Returns the size of the append batches.
	 *
	 * @return the size of a batch.
	 * @see IJdbcSourceBuilder.ICanAddOptions#withAppendBatchSize(int)
	 */
	int getBatchSize();
}
