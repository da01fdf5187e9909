package com.ixdaro.database.datastore.private_;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.IRecordSetReader;
import com.ixdaro.tech.records.internal.IVersionedRecordReader;

/**
 * Public interface that represents a set of records.
 *
 */
public interface IRecordSet {

	/**
	 * @return the number of rows in the record set.
	 */
	int size();

	/**
	 * Reads a row as a RecordReader.
	 *
	 * @param row the row to read.
	 * @return a reader on the contents of the row.
	 * @precondition row < this.size()
	 */
	IRecordReader read(int row);

	/**
	 * Reads fields on a row, using dictionarized values instead of objects.
	 *
	 * @param row the row index to read
	 * @param fields the field indices
	 * @return a new array of dictionarized values
	 * @precondition row >= 0 && fields != null
	 */
	int[] readDictionarizedFields(int row, int[] fields);

	/**
	 * Transfers the values of the given rows and fields with the given block.
	 *
	 * @param rows the rows to copy
	 * @param fields the fields to copy
	 * @param block the block involved in the transfer
	 * @param targetFields the destination fields
	 * @param targetRow the row offset of the transfer
	 */
	void transfer(int[] rows, int[] fields, IWritableRecordBlock<?> block, int[] targetFields, int targetRow);

	/**
	 * @return the format of the records in this record set.
	 */
	IRecordFormat getRecordFormat();

	/**
	 * Joins the versioned reader and record-set reader contracts into one type, so a single object
	 * can be used wherever either one is expected.
	 */
	public interface IVersionedRecordSetReader extends IVersionedRecordReader, IRecordSetReader {
	}
}
