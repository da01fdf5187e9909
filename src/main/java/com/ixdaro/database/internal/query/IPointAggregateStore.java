package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;

/**
 * Points and the aggregates of each point.
 */
public interface IPointAggregateStore {

	/** @return the points, by position */
	IFixedLengthIntegerArrayDictionary getPoints();

	/** @return the aggregates, at the positions of their points */
	IAggregateStore getAggregates();
}
