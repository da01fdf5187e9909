package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.map.TIntIntMap;

/**
 * A streamed view defined by a query.
 */
public interface IQueryBasedStreamedView extends IStreamedView {

	/** @return the partitioning of the view */
	IPartitioning getPartitioning();

	/** @return for each field of the view, the field of the base table it comes from */
	TIntIntMap getFieldMapping();

	/** A view defined by a list query. */
	interface IListQueryBasedStreamedView extends IQueryBasedStreamedView {

		/** @return the query defining the view */
		IInternalPreparedListQuery getUnderlyingQuery();

		@Override
		default IPartitioning getPartitioning() {
			return getUnderlyingQuery().getPartitioning();
		}
	}

	/** A view defined by an aggregate query. */
	interface IAggregateQueryBasedStreamedView extends IQueryBasedStreamedView {

		/** @return the query defining the view */
		IPreparedAggregateQuery getUnderlyingQuery();

		@Override
		default IPartitioning getPartitioning() {
			return getUnderlyingQuery().getUnderlyingQuery().getPartitioning();
		}
	}
}
