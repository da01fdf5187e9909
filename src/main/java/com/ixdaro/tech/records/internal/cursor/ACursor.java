package com.ixdaro.tech.records.internal.cursor;

import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.impl.Records;

/**
 * Base of the cursors: bulk transfer goes record by record through {@link #next()}.
 */
public abstract class ACursor implements ICursor {

	@Override
	public int transfer(
			final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			final int[] rowsBuffer,
			final int maxRows) {
		int count = 0;
		while (count < maxRows && next()) {
			Records.transfer(getRecord(), recordsBuffer, count);
			if (rowsBuffer != null) {
				rowsBuffer[count] = getCurrentRow();
			}
			count++;
		}
		return count;
	}

	@Override
	public void close() {
		// nothing to release by default
	}
}
