package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.database.datastore.private_.index.impl.RecordIndexUtil;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Index that allows retrieving the rows associated to a record query.
 *
 */
public interface ISecondaryRecordIndex {

	/**
	 * Integer representing the absence of key from the index.
	 */
	int NO_KEY = -1;

	/**
	 * Returns the positions of the fields indexed by this index.
	 *
	 * @return The indexed field positions.
	 */
	int[] getFieldPositions();

	/**
	 * Gets the bitmap of rows indexed with the values of the given record for this index.
	 *
	 * @param recordReader
	 *            The record with values that must match for returned rows.
	 * @return The {@link IBitmap bitmap} of rows matching the record.
	 */
	default IBitmap getRows(final IRecordReader recordReader) {
		// The record is turned into a point and delegated, so a record and its point give the same
		// rows.
		return getRows(getPoint(recordReader));
	}

	/**
	 * Gets the bitmap of rows indexed with the given point for this index.
	 *
	 * @param point
	 *            The key to search bitmap corresponding to the right fields.
	 * @return The {@link IBitmap bitmap} of rows matching the point.
	 */
	IBitmap getRows(final int[] point);

	/**
	 * Fetches the rows indexed with the values of the given record for this index.
	 *
	 * @param recordReader
	 *            The record with values that must match for fetched rows.
	 * @param result
	 *            The result supplier.
	 */
	default void fetchRows(final IRecordReader recordReader, final Supplier<IClearableBitmap> result) {
		// Same conversion as getRows: the record-based fetch depends on the point-based one.
		fetchRows(getPoint(recordReader), result);
	}

	/**
	 * Fetches the rows indexed with the given point for this index.
	 *
	 * @param point
	 *            The key to search bitmap corresponding to the right fields.
	 * @param result
	 *            The result supplier.
	 */
	void fetchRows(final int[] point, final Supplier<IClearableBitmap> result);

	/**
	 * Fetches the rows indexed with the values of each of the given records for this index.
	 *
	 * @param records
	 *            The records to match to their associated rows.
	 * @param result
	 *            The result supplier.
	 */
	default void fetchRows(final IRecordReader[] records, final Supplier<IClearableBitmap> result) {
		// All points are built before any fetch, so if getPoint throws, the result supplier has
		// not been touched.
		final List<int[]> points = new ArrayList<>();
		for (final IRecordReader recordReader : records) {
			points.add(getPoint(recordReader));
		}
		fetchRows(points, result);
	}

	/**
	 * Fetches the rows indexed with each of the given points for this index.
	 *
	 * @param points
	 *            The points to look for the rows.
	 * @param result
	 *            The result supplier.
	 */
	default void fetchRows(final List<int[]> points, final Supplier<IClearableBitmap> result) {
		// Each point is fetched separately into the same supplier. An empty list fetches nothing,
		// and a duplicate point is fetched again. How the rows combine is left to the point
		// overload.
		for (final int[] point : points) {
			fetchRows(point, result);
		}
	}

	/**
	 * Gets the point that has the keys to search.
	 *
	 * @param recordReader
	 *            The record to get the value.
	 * @return The buffer of keys to search.
	 */
	default int[] getPoint(final IRecordReader recordReader) {
		// Every record-based lookup in this interface goes through this method, so overriding it
		// changes how all record overloads derive their key from the indexed fields.
		return RecordIndexUtil.createBuffer(recordReader, getFieldPositions());
	}
}
