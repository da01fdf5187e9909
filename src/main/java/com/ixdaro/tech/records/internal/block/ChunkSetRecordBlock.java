package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * A growable record block of a given initial capacity, used to buffer the records of a partition.
 */
public class ChunkSetRecordBlock extends RecordBlock {

	/**
	 * @param format the format of the records
	 * @param capacity the initial capacity
	 */
	public ChunkSetRecordBlock(final IRecordFormat format, final int capacity) {
		super(format);
		ensureCapacity(capacity);
	}
}
