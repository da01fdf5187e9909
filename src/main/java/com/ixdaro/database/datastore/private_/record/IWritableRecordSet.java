package com.ixdaro.database.datastore.private_.record;

import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;

/**
 * {@link IWritableRecord} with implicit position moves should implement this interface.
 * 
 *
 */
public interface IWritableRecordSet extends IWritableRecord {

	/**
	 * Position to given row.
	 * 
	 * @param row row
	 */
	void setRow(int row);
	
	/**
	 * @return a clone that reads in place
	 */
	IRecordReader cloneInPlace();
}
