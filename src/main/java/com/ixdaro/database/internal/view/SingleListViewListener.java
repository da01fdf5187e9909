/*
 * Adapts a synchronous IListViewListener bound to a single fact StreamingViewId to the async
 * composite contract, acting as both the composite and its own list sub-listener. Transaction
 * callbacks and onSelfFailure are forwarded unchanged. getListListener returns this only for the
 * bound id, and getAggregateListener always throws. Each async record event drops the view id and
 * the CountedCompleter parent and calls the matching partition-based method of the wrapped
 * listener on the calling thread. removeWhere maps only to truncate, and dataChangedAsync keeps
 * the throwing default.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking listener then streamId, in field order.
 */
@RequiredArgsConstructor
public class SingleListViewListener implements IAsyncCompositeViewListener,
    IAsyncCompositeViewListener.IAsyncListViewListener {

  private final IListViewListener listener;
  private final StreamingViewId streamId;

  @Override
  public void transactionStarted(
      IEpoch epochStartingTransaction, ITransactionInformation transactionInformation) {
    listener.transactionStarted(epochStartingTransaction, transactionInformation);
  }

  @Override
  public void transactionCommitted(IEpoch transactionEpoch) {
    listener.transactionCommitted(transactionEpoch);
  }

  @Override
  public void transactionRolledBack() {
    listener.transactionRolledBack();
  }

  @Override
  public Exception onSelfFailure(Throwable cause) {
    return listener.onSelfFailure(cause);
  }

  /**
   * A matching id, for example the bound streamId itself, returns this; any other id throws naming
   * both streams.
   */
  @Override
  public IAsyncListViewListener getListListener(StreamingViewId streamingViewId) {
    if (streamingViewId.equals(streamId)) {
      return this;
    }
    throw new IllegalStateException("Notification from an unknown fact stream: "
        + streamingViewId
        + ". This only listens to the stream "
        + streamId + ".");
  }

  /**
   * Throws for every id because this instance only serves the fact stream it was built with.
   */
  @Override
  public IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamingViewId) {
    throw new IllegalStateException("Notification from an aggregate stream: "
        + streamingViewId
        + ". This only listens to the fact stream "
        + streamId + ".");
  }

  /**
   * Reports no conditional removeWhere support for any id; removeWhereAsync below accepts only the
   * always-true condition.
   */
  @Override
  public boolean supportsConditionalRemoveWhere(StreamingViewId viewId) {
    return false;
  }

  /**
   * false for any id, consistent with dataChangedAsync not being overridden and therefore still
   * throwing.
   */
  @Override
  public boolean sendOnlyDataChangeEvent(StreamingViewId viewId) {
    return false;
  }

  /**
   * The wrapped listener's methods take only a partition, so viewId and the completer are dropped
   * here and in the other record events.
   */
  @Override
  public void recordsAddedAsync(
      StreamingViewId viewId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> async) {
    listener.recordsAdded(partitionId, records);
  }

  @Override
  public void recordsDeletedAsync(
      StreamingViewId viewId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> async) {
    listener.recordsDeleted(partitionId, records);
  }

  /**
   * dropConditionsFields and records are forwarded as given, with no copy.
   */
  @Override
  public void partitionDroppedAsync(
      StreamingViewId viewId,
      int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> async) {
    listener.partitionDropped(partitionId, dropConditionsFields, records);
  }

  @Override
  public void recordsUpdatedAsync(
      StreamingViewId viewId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldRecords,
      IRecordBlock<? extends IRecordReader> newRecords,
      CountedCompleter<?> async) {
    listener.recordsUpdated(partitionId, oldRecords, newRecords);
  }

  @Override
  public void removeWhereAsync(
      StreamingViewId viewId,
      int partitionId,
      ICondition condition,
      CountedCompleter<?> async) {
    // An always-true condition removes every row, so it maps to truncate; any other condition
    // throws IxdaRoRuntimeException.
    if (BaseConditions.isTrueCondition(condition)) {
      listener.truncate();
    } else {
      throw new IxdaRoRuntimeException("Remove where is only supported with true condition "
          + "(truncate) by stream: " + streamId + ".");
    }
  }

  /**
   * Calls the same truncate as an always-true removeWhere, so both paths clear the view the same
   * way.
   */
  @Override
  public void truncateAsync(StreamingViewId viewId, CountedCompleter<?> async) {
    listener.truncate();
  }
}
