package com.ixdaro.database.datastore.private_.plan;

import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * A stream of records.
 *
 */
public interface IRecordStream extends AutoCloseable {

	/**
	 * Reads records from this stream and copies them into {@code recordsBuffer}.
	 *
	 * @param recordsBuffer
	 *            The buffer to copy the read records into
	 *
	 * @return The number of read records.
	 */
	int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer);

	/**
	 * Declared without a checked exception, so callers can close a stream without a catch block.
	 */
	@Override
	void close();
}
