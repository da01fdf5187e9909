package com.ixdaro.database.datastore.private_.record;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Similar to {@link IProcedure} but on records <b>before their insertion</b>, i.e. on tuples (source column chunk, row position in buffer).<br>
 * Data should be read from underlying columns directly instead of a {@link AMutableRecord record}.
 * 
 *
 */
@FunctionalInterface
public interface IRecordProcedure {
	
	/** Used to compute when a supposedly slow task would have to give the focus to the calling thread */
	public static final int INTERRUPTION_MASK = 0b111_111_111_111;

	/**
	 * Apply an operation to a record, represented by the given row on its column chunk.
	 * Access to data happens by reading directly on memory.
	 * 
	 * @param row current row
	 * @param chunk the current chunk
	 * 
	 * @return whether processing should be interrupted or not
	 */
	public boolean process(final int row, final IRecordReader chunk);

	/**
	 * Completion method to be invoked once all records have been processed.
	 */
	public default void complete() {
	}
}
