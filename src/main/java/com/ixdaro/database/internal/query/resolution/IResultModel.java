package com.ixdaro.database.internal.query.resolution;

import java.util.List;

/**
 * The shape of the result of an aggregate query: its group-by fields and its aggregations.
 *
 * @param <S> the resolved group-by fields
 * @param <A> the resolved aggregations
 */
public interface IResultModel<S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

	/** @return the group-by fields, in the order of the coordinates of the points */
	List<S> getSelectionFields();

	/** @return the aggregations */
	List<A> getAggregatedElements();
}
