package com.ixdaro.database.datastore.private_.record.impl;

import com.ixdaro.tech.records.api.IRecord;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.block.RecordBlock;

/**
 * Writable block holding a single record, written at row 0 and read back with
 * {@link #getRecord()}.
 */
public class SingleRowWritableRecordBlock extends RecordBlock {

	/**
	 * @param format the format of the record
	 */
	public SingleRowWritableRecordBlock(final IRecordFormat format) {
		super(format);
		ensureCapacity(1);
		this.size = 1;
	}

	/** @return the record of the block */
	public IRecord getRecord() {
		return this.records.get(0);
	}
}
