/*
 * Defines a listener that a composite view uses to hand out one sub-listener per streaming view: a
 * list listener for record-level events or an aggregate listener for aggregate results. A caller
 * first resolves the sub-listener for a StreamingViewId through getListListener or
 * getAggregateListener, then invokes its async event methods; each event carries the view id, the
 * partition where it applies and a CountedCompleter parent. Every event method defaults to
 * throwing UnsupportedOperationException, so an implementation overrides only the events it
 * handles. The two boolean methods answer, per view id, whether conditional removeWhere is
 * supported and whether only a data-changed event is to be sent.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

public interface IAsyncCompositeViewListener extends ITransactionalViewListener {

  IAsyncListViewListener getListListener(StreamingViewId streamingViewId);

  IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamingViewId);

  /**
   * No-op by default, so implementations that keep no resettable state need not override it.
   */
  default void reset() { }

  boolean supportsConditionalRemoveWhere(StreamingViewId viewId);

  boolean sendOnlyDataChangeEvent(StreamingViewId viewId);

  /**
   * Record-level events of a list view; an event that the implementation does not override fails
   * when called.
   */
  interface IAsyncListViewListener {

    default void recordsAddedAsync(
            StreamingViewId viewId,
            int partitionId,
            IRecordBlock<? extends IRecordReader> records,
            CountedCompleter<?> parent
    ) {
      throw unsupportedEventException();
    }
    default void recordsDeletedAsync(
            StreamingViewId viewId,
            int partitionId,
            IRecordBlock<? extends IRecordReader> records,
            CountedCompleter<?> parent
    ) {
      throw unsupportedEventException();
    }
    /**
     * Besides the dropped partition's records, it receives one int array per drop condition, taken
     * from dropConditionsFields.
     */
    default void partitionDroppedAsync(
            StreamingViewId viewId,
            int partitionId,
            List<int[]> dropConditionsFields,
            IRecordBlock<? extends IRecordReader> records,
            CountedCompleter<?> parent
    ) {
      throw unsupportedEventException();
    }

    default void recordsUpdatedAsync(
            StreamingViewId viewId,
            int partitionId,
            IRecordBlock<? extends IRecordReader> oldValues,
            IRecordBlock<? extends IRecordReader> newValues,
            CountedCompleter<?> parent
    ) {
      throw unsupportedEventException();
    }

    default void removeWhereAsync(
            StreamingViewId viewId,
            int partitionId,
            ICondition condition,
            CountedCompleter<?> parent
    ) {
      throw unsupportedEventException();
    }

    default void truncateAsync(StreamingViewId viewId, CountedCompleter<?> parent) {
      throw unsupportedEventException();
    }

    /**
     * Event without a partition or records, for a listener that handles only a data-changed
     * signal.
     */
    default void dataChangedAsync(StreamingViewId viewId, CountedCompleter<?> parent) {
      throw unsupportedEventException();
    }

    /**
     * Private interface helper shared by the defaults above; its message includes this listener's
     * toString so that the failing listener can be identified.
     */
    private UnsupportedOperationException unsupportedEventException() {
      return new UnsupportedOperationException("This listener does not support this event : " + this + ".");
    }
  }

  /**
   * Aggregate-view events: only added aggregate results and removeWhere exist here, with no
   * update, truncate or dataChanged event.
   */
  interface IAsyncAggregateViewListener {

    default void aggregatesAddedAsync(
            StreamingViewId viewId,
            int partitionId,
            IAggregateQueryResult result,
            CountedCompleter<?> parent
    ) {
      throw unsupportedEventException();
    }

    default void removeWhereAsync(
            StreamingViewId viewId,
            int partitionId,
            ICondition condition,
            CountedCompleter<?> parent
    ) {
      throw unsupportedEventException();
    }

    private UnsupportedOperationException unsupportedEventException() {
      return new UnsupportedOperationException("This listener does not support this event : " + this + ".");
    }

  }
}
