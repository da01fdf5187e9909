package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A record reader that also gives the version of the record it reads.
 */
public interface IVersionedRecordReader extends IRecordReader {

	/** @return the version of the current record */
	long getVersion();
}
