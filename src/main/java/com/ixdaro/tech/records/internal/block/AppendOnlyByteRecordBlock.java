package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.impl.AFixedCapacityWritableByteRecordBlock;

/**
 * A fixed-capacity byte record block filled from its start: its size is one past the highest
 * record written.
 */
public class AppendOnlyByteRecordBlock extends AFixedCapacityWritableByteRecordBlock {

	/** One past the highest record index written. */
	protected int size;

	/**
	 * @param capacity the number of records the block can hold
	 * @param format the format of the records (may be null only when the capacity is 0)
	 */
	public AppendOnlyByteRecordBlock(final int capacity, final IRecordFormat format) {
		super(capacity, format);
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public void writeStarted(final int recordIndex) {
		if (recordIndex >= this.capacity) {
			throw new IndexOutOfBoundsException(
					"Record " + recordIndex + " is out of the capacity " + this.capacity + " of the block.");
		}
		if (recordIndex >= this.size) {
			this.size = recordIndex + 1;
		}
	}

	@Override
	public void writeComplete(final int recordIndex) {
		// the record is already counted by writeStarted
	}

	@Override
	public void writeRecord(final int position, final IByteRecord byteRecord) {
		writeStarted(position);
		super.writeRecord(position, byteRecord);
	}
}
