package com.ixdaro.database.datastore.private_.view.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.selection.impl.Selection;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.impl.CompiledQuery;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;

import gnu.trove.map.TIntIntMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Implementation of {@link com.ixdaro.database.internal.view.IStreamedView} storing a query
 * and a store selection representing the data the listener listen to.
 *
 */
@Getter
@AllArgsConstructor
class DatastoreListStreamedView
    implements IQueryBasedStreamedView.IListQueryBasedStreamedView {

  /**
   * The query the view is based upon. This query needs information about the datastore to function
   * and should not be used directly.
   */
  private final CompiledQuery underlyingQuery;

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
    // Not stored in this view. Each call reads it from the compiled query, so it always matches
    // that query's projections.
    return getUnderlyingQuery().getFieldMapping();
  }

  /**
   * The static selection defining the rows the listener wants to listen to.
   *
   * @return The selection.
   */
  public Selection getSelection() {
    // XXX This is strange, we could do a sort of map between our view and the selection
    // (type -> type, field -> field).
    final IRecordQuery datastoreQuery = getUnderlyingQuery().getOriginatingQuery();
    // A new Selection is built on each call from the originating query's store name and selected
    // fields. performListRegistration calls this once per view per registration.
    return new Selection(datastoreQuery.getStoreName(), datastoreQuery.getSelectedFields());
  }

  /**
   * The condition to catch the rows the listener wants to listen to.
   *
   * @return A condition.
   */
  public ICondition getCondition() {
    // Taken from the same originating query as the selection, so both describe rows of the same
    // store. Registration passes the conditions in the same order as the selections.
    return getUnderlyingQuery().getOriginatingQuery().getCondition();
  }
}
