/*
 * Adapts a synchronous IAggregateViewListener bound to a single aggregate StreamingViewId to the
 * async composite contract, acting as both the composite and its own aggregate sub-listener.
 * Transaction callbacks and onSelfFailure are forwarded unchanged to the wrapped listener.
 * getAggregateListener returns this only for the bound id, and getListListener throws for every
 * id. The async events call the wrapped listener on the calling thread and ignore the
 * CountedCompleter parent, so the work is done before the call returns.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.concurrent.CountedCompleter;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking listener then streamId, in field order.
 */
@RequiredArgsConstructor
public class SingleAggViewListener implements IAsyncCompositeViewListener,
    IAsyncCompositeViewListener.IAsyncAggregateViewListener {

  private final IAggregateViewListener listener;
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
   * Throws for every id, matching or not, because this instance never serves a fact stream.
   */
  @Override
  public IAsyncListViewListener getListListener(StreamingViewId streamingViewId) {
    throw new IllegalStateException("Notification from a fact stream: "
        + streamingViewId
        + ". This only listens to the aggregate stream "
        + this.streamId + ".");
  }

  @Override
  public IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamingViewId) {
    validateStreamId(streamingViewId);
    return this;
  }

  /**
   * Validates the id before delegating, so an unknown aggregate stream fails instead of getting
   * the wrapped listener's answer.
   */
  @Override
  public boolean supportsConditionalRemoveWhere(StreamingViewId viewId) {
    validateStreamId(viewId);
    return listener.supportConditionalRemoveWhere();
  }

  /**
   * Returns false for any id, without the id check done in the other lookups.
   */
  @Override
  public boolean sendOnlyDataChangeEvent(StreamingViewId viewId) {
    return false;
  }

  /**
   * Calls equals on the argument, so a null id throws NullPointerException rather than the
   * IllegalStateException below.
   */
  private void validateStreamId(StreamingViewId streamingViewId) {
    if (!streamingViewId.equals(streamId)) {
      throwInvalidStreamId(streamingViewId);
    }
  }

  private void throwInvalidStreamId(StreamingViewId viewId) {
    throw new IllegalStateException("Notification from an unknown aggregate stream: "
        + viewId
        + ". This only listens to the stream "
        + streamId + ".");
  }

  /**
   * viewId is passed through without being validated again; it was validated when this listener
   * was obtained through getAggregateListener.
   */
  @Override
  public void aggregatesAddedAsync(
      StreamingViewId viewId, int partitionId, IAggregateQueryResult result, CountedCompleter<?> parent) {
    listener.aggregatesAdded(viewId, partitionId, result);
  }

  @Override
  public void removeWhereAsync(
      StreamingViewId viewId, int partitionId, ICondition condition, CountedCompleter<?> parent) {
    listener.removeWhere(viewId, partitionId, condition);
  }
}
