package com.ixdaro.database.datastore.private_.plan;

import java.util.List;

/**
 * An {@link IRecordStream} participating in the removal of all records with the same specific properties on a given
 * datastore partition.
 *
 */
public interface IDroppedRecordStream extends IRecordStream {

	/**
	 * Returns the fields of the conditions that caused the records to be dropped.
	 *
	 * @return the fields of the drop conditions.
	 */
	List<int[]> getDropConditionFields();

}
