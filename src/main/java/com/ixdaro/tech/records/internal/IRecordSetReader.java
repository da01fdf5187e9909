package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A record reader over the rows of a record set: {@link #setRow(int)} picks the row read.
 */
public interface IRecordSetReader extends IRecordReader {

	/** Moves the reader to the row. */
	void setRow(int row);
}
