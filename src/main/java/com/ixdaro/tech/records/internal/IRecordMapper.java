package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A record reader that reads another record through a mapping of its fields.
 */
public interface IRecordMapper extends IRecordReader {

	/** Sets the record read through this mapper. @return this mapper */
	IRecordMapper setUnderlying(IRecordReader underlying);
}
