package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.record.IInPlaceWritableRecordSet;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A record set, in its view, with write operations. A transaction has a view of records that cannot
 * be seen from outside of it, and record sets.
 *
 */
public interface IRecordSetTransaction extends ITransaction, IRecordSetView {

	/**
	 * The returned int is the row this record went to; delete, readDeleted and
	 * createdInCurrentTransaction all take such a row.
	 */
	int add(IRecordReader item);

	/**
	 * Deletes the given record from this record set. It does not deletes it in the indexes. Before
	 * calling this method, make sure that the same deletion is done for indexes to avoid
	 * inconsistencies.
	 *
	 * @param row Row to delete in the record set
	 *
	 * @see #add(IRecordReader)
	 */
	void delete(int row);

	/**
	 * Rows deleted within this transaction. They can still be read through readDeleted and
	 * readDictionarizedFieldsDeleted.
	 */
	ChunkedBitmap getDeletedRows();

	IRecordReader readDeleted(int row);

	int[] readDictionarizedFieldsDeleted(int row, int[] fields);

	/**
	 * Takes the partition transaction as well as the target version, so the rollback happens
	 * within that partition transaction.
	 */
	void revertToVersion(IRecordSetVersion recordSetVersion, IStorePartitionTransaction partitionTransaction);

	IInPlaceWritableRecordSet getInPlaceUpdatableRecordSet();

	/**
	 *
	 * @param row
	 * 	row to test
	 * @return true if the row was created in the current transaction
	 */
	boolean createdInCurrentTransaction(int row);

	/**
	 * isRecordSetStillEmptyAfterDrop reports on the state this leaves behind.
	 */
	void drop();

	/**
	 *
	 * @return true if the RecordSet is empty after the transaction's dropping
	 */
	boolean isRecordSetStillEmptyAfterDrop();

	boolean hasAliveRecords();
}
