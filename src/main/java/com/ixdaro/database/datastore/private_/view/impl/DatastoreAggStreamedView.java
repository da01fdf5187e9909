package com.ixdaro.database.datastore.private_.view.impl;

import com.ixdaro.database.datastore.private_.query.impl.PreparedAggregateQuery;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;

import gnu.trove.map.TIntIntMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A view on a datastore being streamed.
 *
 */
@Getter
@AllArgsConstructor
class DatastoreAggStreamedView
    implements IQueryBasedStreamedView.IAggregateQueryBasedStreamedView {

  /**
   * The query the view is based upon. This query needs information about the datastore to function
   * and should not be used directly.
   */
  private final PreparedAggregateQuery underlyingQuery;

  /**
   * A function which is used to re-order the tuples created by the {@link
   * com.ixdaro.database.datastore.api.cursor.RecordCursor} from {@link
   * #getUnderlyingQuery()#getCursor()} so that cell listeners listen to the right cells.
   *
   * <ul>
   *   <li><b>key:</b> the index in the original tuple, that is the same as the projections.
   *   <li><b>value:</b> the index in the streamed tuple, that is the same as the cell listeners
   *       keys.
   * </ul>
   *
   * <p>Only indices for vectors of elements are listed, so single projections will be omitted.
   *
   * <p>The returned object is owned by this view, and should not be modified.
   */
  public TIntIntMap getFieldMapping() {
    // Not stored in this view. Each call reads it from the prepared query, so it always matches
    // that query's projections.
    return getUnderlyingQuery().getFieldMapping();
  }
}
