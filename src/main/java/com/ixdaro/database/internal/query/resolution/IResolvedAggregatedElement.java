package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

/**
 * An aggregation of a query, resolved against the schema of a database.
 */
public interface IResolvedAggregatedElement {

	/** @return the aggregation of the query */
	IAggregatedElement getAggregatedElement();
}
