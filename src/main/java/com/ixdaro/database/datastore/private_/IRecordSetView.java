package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.Set;

/**
 * A record set, in its view. A view has no write operation but can read records.
 *
 */
public interface IRecordSetView extends IRecordSet {

	/**
	 * Tests whether a record exists at the given row in this store.
	 *
	 * @param row Row to read in the record set
	 *
	 * @return <code>true</code> if a record was added at this row and is not deleted in the current version. (It may have been
	 *         already deleted in a previous version). Returns <code>false</code> otherwise
	 *
	 * @see #scan(IRecordProcedure, IBitmap)
	 */
	boolean exists(int row);

	/**
	 * Returns the valid row of this record set that is closest to the given one, at or above it.
	 *
	 * @param row Row from which to look for the next valid row
	 *
	 * @return the first valid row from there on, or {@code -1} if there is none
	 */
	int getNextValidRow(int row);

	/**
	 * Returns the valid row of this record set that is closest to the given one, but below it.
	 *
	 * @param row Row from which to search for the previous valid row
	 *
	 * @return the first valid row before it, or {@code -1} if there is none
	 */
	int getPreviousValidRow(int row);

	/**
	 * Scans records in the rows defined by the given bitmap.
	 *
	 * @param procedure Procedure to apply onto the records found
	 * @param rows      Bitmap to filter some rows among the record set rows; if {@code null} that means no filter
	 */
	void scan(IRecordProcedure procedure, IBitmap rows);

	/**
	 * Scans records in the rows defined by the given bitmap.
	 *
	 * @param procedure      Procedure to apply onto the records found
	 * @param rolesMask      Mask to scan with
	 * @param additionalMask Bitmap to filter rows from rolesMask; if {@code null} that means no filter
	 */
	void scanNonNull(IRecordProcedure procedure, int rolesMask, IBitmap additionalMask);

	void scan(IRecordProcedure procedure);

	/**
	 * Finds the rows of records that were added after a certain version.
	 *
	 * @param version    The version to start from
	 * @param oldVersion The outdated version of the store
	 * @param update     The relevant store partition update
	 */
	void findRowsFromVersion(long version, IStorePartitionVersion oldVersion, IStorePartitionUpdate update);


	/**
	 * Finds up to {@code count} rows of records whose given field is equal to the given value.
	 *
	 * @param fieldIndex index of the field
	 * @param value      the value to look for
	 * @param check      the possible rows to iterate on
	 * @param count      the number of rows to get
	 *
	 * @return the matching rows
	 */
	IBitmap findRowsEqualTo(int fieldIndex, Object value, IBitmap check, int count);

	/**
	 * Writes matches into the caller's result bitmap instead of returning a new one. Unlike the
	 * other overload, it takes no count cap.
	 */
	void findRowsEqualTo(int fieldIndex, Object value, IBitmap check, IBitmap result);

	/**
	 * Finds all rows whose values are in {@code values} for the given field.
	 *
	 * @param indexOfField index of the field
	 * @param values       all the values to accept
	 * @param check        the possible rows to iterate on
	 * @param limit        the maximum output number
	 *
	 * @return all the matching rows
	 */
	IBitmap findRowsInSet(int indexOfField, Set<Object> values, IBitmap check, int limit);

	/**
	 * Computes the exact number of valid rows in this record set.
	 *
	 * @return the number of valid rows in this record set
	 */
	default int computeNumValidRows() {
		// A limit of Integer.MAX_VALUE never stops the loop, so every valid row gets counted.
		return computeNumValidRowsWithLimit(Integer.MAX_VALUE);
	}

	/**
	 * Computes the number of valid rows in this record set, up to the given limit.
	 *
	 * @param limit Maximum number of rows to count
	 *              ({@code <=0} means all the rows)
	 *
	 * @return the number of valid rows in this record set, up to the given limit ({@code limit <=0} means
	 * all the rows)
	 */
	default int computeNumValidRowsWithLimit(int limit) {
		// A limit of zero or less means "no limit". It is mapped to Integer.MAX_VALUE so the loop
		// test needs no special case.
		final int finalLimit = limit <= 0 ? Integer.MAX_VALUE : limit;
		int numExistingRows = 0;
		// Walks the valid rows upward from row 0 until -1. With valid rows 2, 5 and 9 and a limit
		// of 2, rows 2 and 5 are counted and the result is 2.
		int validRow = getNextValidRow(0);
		// The next row is fetched before the limit is tested, so reaching the limit costs one
		// extra lookup that goes unused.
		while (validRow != -1 && numExistingRows < finalLimit) {
			++numExistingRows;
			// The search starts at validRow + 1 because getNextValidRow can return its own
			// argument. Passing validRow would return the same row forever.
			validRow = getNextValidRow(validRow + 1);
		}
		return numExistingRows;
	}
}
