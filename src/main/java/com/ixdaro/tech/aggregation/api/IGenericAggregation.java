package com.ixdaro.tech.aggregation.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.List;

/**
 * One aggregation: a function applied to given sources. It binds the sources (or already computed
 * aggregates) to the column holding its aggregates.
 */
public interface IGenericAggregation {

	/** @return the names of the sources */
	List<String> getSourceNames();

	/**
	 * @param sources the readers of the sources, by row
	 * @param aggregates the column of the aggregates, which can also be read
	 * @return the binding adding source rows to the aggregates
	 */
	IAggregationBinding bindSources(IPositionalReader[] sources, IArrayWriter aggregates);

	/**
	 * @param source the reader of aggregates computed elsewhere, by row
	 * @param aggregates the column of the aggregates, which can also be read
	 * @return the binding merging those aggregates into the column
	 */
	IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter aggregates);
}
