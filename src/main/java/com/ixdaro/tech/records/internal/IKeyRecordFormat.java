package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecord;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * The format of the key records of a record format: only the key fields are held.
 */
public interface IKeyRecordFormat extends IRecordFormat {

	/** @return a key record holding the key fields of the record */
	IRecord extractKey(IRecord recordData);
}
