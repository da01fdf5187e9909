package com.ixdaro.database.datastore.private_.record.flatten;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Object dedicated to flattening a record before its insertion in a {@link IStorePartitionView partition}.
 * 
 *
 * @see IRecordFlattener
 */
public interface IBeforeAddRecordFlattener {

	/**
	 * Flattens a {@link IRecordReader record} before its insertion.
	 * This method is responsible for flattening the record, by translating the information as to
	 * what features to copy from which store/column to what new columns.
	 *
	 * @param baseStoreRecord the record to read from
	 * @return the flattened record
	 */
	public IRecordReader flatten(final IRecordReader baseStoreRecord);
}
