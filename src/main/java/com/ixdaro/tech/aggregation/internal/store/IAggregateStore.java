package com.ixdaro.tech.aggregation.internal.store;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.api.table.ITable;

import java.util.Collection;
import java.util.List;

/**
 * A table of aggregates: one column per measure, one row per point.
 */
public interface IAggregateStore extends ITable {

	/** The field counting the contributing records. */
	String CONTRIBUTORS_FIELD = "contributors";

	/** The key of the function counting records. */
	String COUNT_PLUGIN_KEY = "COUNT";

	/**
	 * @param element a measure
	 * @return whether the store computes the measure alone, without reading a source field: the
	 *         count of the contributing records
	 */
	static boolean isNativeAggregation(final IAggregatedElement element) {
		return element.getFieldNames().equals(List.of(CONTRIBUTORS_FIELD))
				&& COUNT_PLUGIN_KEY.equals(element.getAggregationFunction().key());
	}

	/** @return the names of the measures, by column */
	List<String> getColumnNames();

	/** @return the number of columns */
	int getColumnCount();

	/** @return the type of the aggregates of the column */
	int getColumnType(int column);

	/** @return the names of the measures of the store */
	Collection<String> getAvailableMeasures();

	/** Makes room for the given number of rows. */
	void ensureCapacity(int capacity);

	/** @return the binding of the source rows of the table to the aggregates of all columns */
	IAggregateStoreBinding bindSource(IColumnarTable source);

	/** @return the binding merging the aggregates of the other store into this one */
	IAggregateStoreBinding bindAggregates(IAggregateStore source);

	/** @return the binding merging the aggregates read by the reader into the column */
	IAggregationBinding bindAggregates(IPositionalReader source, int column);

	/**
	 * Merges stores of aggregates.
	 *
	 * @param others the other stores
	 * @param otherToPointIndex for each other store, the row of this store each of its rows goes to
	 * @param measures the measures of the result
	 * @param size the number of rows of the result
	 * @param allowInPlace whether this store may be reused as the result
	 * @return the store holding the merged aggregates
	 */
	IAggregateStore combineWith(
			IAggregateStore[] others,
			int[][] otherToPointIndex,
			List<String> measures,
			int size,
			boolean allowInPlace);
}
