package com.ixdaro.database.datastore.private_.record;

import com.ixdaro.tech.records.internal.IVersionedRecordReader;

/**
 * Similar to {@link IProcedure} but on records from chunk and with an explicit version.
 * Data should be read from underlying columns directly instead of a {@link AMutableRecord record}.
 * 
 *
 */
@FunctionalInterface
public interface IVersionedRecordProcedure {

	/**
	 * Apply an operation to a record, represented by the given row on its column chunk.
	 * Access to data happens by reading directly on memory.
	 * 
	 * @param row current row
	 * @param chunk the current column chunk
	 */
	public void process(final int row, final IVersionedRecordReader chunk);
	
	/**
	 * Update method to be invoked once all records of a chunk have been processed.
	 * 
	 * @param chunkId id of the completed chunk
	 */
	public default void onChunkCompletion(final int chunkId) {
	}
}
