package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * A writable {@link IByteRecordBlock}.
 */
public interface IWritableByteRecordBlock extends IByteRecordBlock, IWritableRecordBlock<IByteRecord> {

	/** Copies the whole record into the slot at the position. */
	void writeRecord(int position, IByteRecord byteRecord);
}
