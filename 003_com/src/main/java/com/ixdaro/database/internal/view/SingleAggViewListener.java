/*
 * Adapts a synchronous aggregate listener, bound to a single stream id, to the asynchronous
 * composite listener contract. Transaction start, commit, rollback and failure calls pass straight
 * to the wrapped listener. Asking for the aggregate listener of the bound stream returns this same
 * object, so later add and remove-where callbacks arrive here too. Asking for a list listener
 * always fails. The asynchronous callbacks run the wrapped listener on the calling thread.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.concurrent.CountedCompleter;

import lombok.RequiredArgsConstructor;

/**
 * Adapt a IAggregateViewListener to the IAsyncCompositeViewListener.
 */
@RequiredArgsConstructor
public class SingleAggViewListener implements IAsyncCompositeViewListener,
        IAsyncCompositeViewListener.IAsyncAggregateViewListener {

    /**
     * Receives every lifecycle and data notification this adapter forwards.
     */
    private final IAggregateViewListener listener;
    /**
     * The only stream accepted. It is compared with equals, so a different StreamingViewId object
     * holding the same numeric id also matches.
     */
    private final StreamingViewId streamId;

    @Override
    public void transactionStarted(IEpoch epoch, ITransactionInformation information) {
        listener.transactionStarted(epoch, information);
    }

    @Override
    public void transactionCommitted(IEpoch epoch) {
        listener.transactionCommitted(epoch);
    }

    @Override
    public void transactionRolledBack() {
        listener.transactionRolledBack();
    }

    @Override
    public Exception onSelfFailure(Throwable originalCauseThrowable) {
        return listener.onSelfFailure(originalCauseThrowable);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public IAsyncListViewListener getListListener(StreamingViewId streamId) {
        // Every id is rejected here, including the bound stream's own id, because this adapter
        // serves only an aggregate stream.
        throw new IllegalStateException("Notification from a fact stream: " + streamId + ". This only listens to the aggregate stream " + this.streamId);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamId) {
        // Throws IllegalStateException for a foreign id before this adapter is handed out.
        validateStreamId(streamId);
        // If this is a aggregate view, we can return directly this, as its listener concerns only one stream
        return this;
    }

    @Override
    public boolean supportsConditionalRemoveWhere(StreamingViewId viewId) {
        // The id is validated first; the answer then comes from the wrapped listener.
        validateStreamId(viewId);
        return listener.supportConditionalRemoveWhere();
    }

    @Override
    public boolean sendOnlyDataChangeEvent(StreamingViewId streamId) {
        // Returns false for any id, and the id is not validated here.
        return false;
    }

    /**
     * Validates that the given id is the id of the contained stream.
     *
     * @param streamId id to validate
     */
    private void validateStreamId(StreamingViewId streamId) {
        // A null argument fails here with a NullPointerException rather than the
        // IllegalStateException below.
        if (!streamId.equals(this.streamId)) {
            throw new IllegalStateException("Notification from an unknown aggregate stream: " + streamId + ". This only listens to the stream " + this.streamId);
        }
    }

    @Override
    public void aggregatesAddedAsync(StreamingViewId viewId, int partition, IAggregateQueryResult aggregateQueryResult, CountedCompleter<?> parentCompleter) {
        // Calls the delegate synchronously. viewId is passed on without validation, and the parent
        // completer is never touched.
        listener.aggregatesAdded(viewId, partition, aggregateQueryResult);
    }

    @Override
    public void removeWhereAsync(StreamingViewId viewId, int partition, ICondition condition, CountedCompleter<?> parentCompleter) {
        // Calls the delegate synchronously in the same way, with the condition passed through
        // unchanged.
        listener.removeWhere(viewId, partition, condition);
    }
}
