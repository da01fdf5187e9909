/*
 * Adapts a synchronous list (fact) listener, bound to a single stream id, to the asynchronous
 * composite listener contract. Lifecycle and failure calls are forwarded unchanged. Requesting the
 * list listener for the bound id returns this object, so record callbacks reach the same instance.
 * Requesting an aggregate listener always throws. Record callbacks forward only the partition and
 * record blocks, dropping the view id and completer. Remove-where is accepted only for the true
 * condition, which is turned into a truncate of the wrapped listener.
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
 * Adapt a IListViewListener to the IAsyncCompositeViewListener.
 */
@RequiredArgsConstructor
public class SingleListViewListener implements IAsyncCompositeViewListener,
        IAsyncCompositeViewListener.IAsyncListViewListener {

    /**
     * Wrapped listener that receives every forwarded lifecycle and record notification.
     */
    private final IListViewListener listener;
    /**
     * The only stream whose list listener can be requested; it also appears in the remove-where
     * error message.
     */
    private final StreamingViewId streamId;

    @Override
    public void transactionStarted(IEpoch epoch, ITransactionInformation information) {
        this.listener.transactionStarted(epoch, information);
    }

    @Override
    public void transactionCommitted(IEpoch epoch) {
        this.listener.transactionCommitted(epoch);
    }

    @Override
    public void transactionRolledBack() {
        this.listener.transactionRolledBack();
    }

    @Override
    public Exception onSelfFailure(Throwable originalCauseThrowable) {
        return this.listener.onSelfFailure(originalCauseThrowable);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public IAsyncListViewListener getListListener(StreamingViewId storeUid) {
        // Equality is by numeric id, so any StreamingViewId with the same value matches.
        if (storeUid.equals(this.streamId)) {
            // If this is a list view, we can return directly this, as its listener concerns only one stream
            return this;
        }
        throw new IllegalStateException("Notification from an unknown fact stream: " + storeUid + ". This only listens to the stream " + this.streamId);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public IAsyncAggregateViewListener getAggregateListener(StreamingViewId storeUid) {
        // Any id is rejected, the bound one included, because a fact stream has no aggregate
        // listener.
        throw new IllegalStateException("Notification from an aggregate stream: " + storeUid + ". This only listens to the fact stream " + this.streamId);
    }

    @Override
    public boolean supportsConditionalRemoveWhere(StreamingViewId viewId) {
        // Returns false for every id, so callers should expect removeWhereAsync to succeed only
        // with the true condition.
        return false;
    }

    @Override
    public boolean sendOnlyDataChangeEvent(StreamingViewId streamId) {
        return false;
    }

    @Override
    public void recordsAddedAsync(StreamingViewId viewId, int partition, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parentCompleter) {
        // viewId and parentCompleter are dropped; the call runs synchronously on the caller's
        // thread.
        this.listener.recordsAdded(partition, records);
    }

    @Override
    public void recordsDeletedAsync(StreamingViewId viewId, int partition, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parentCompleter) {
        // Forwarded synchronously in the same way as additions.
        this.listener.recordsDeleted(partition, records);
    }

    @Override
    public void partitionDroppedAsync(StreamingViewId viewId, int partition, List<int[]> trashedLocations, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parentCompleter) {
        // The trashed locations and record block are passed through unchanged.
        this.listener.partitionDropped(partition, trashedLocations, records);
    }

    @Override
    public void recordsUpdatedAsync(StreamingViewId viewId, int partition, IRecordBlock<? extends IRecordReader> oldData, IRecordBlock<? extends IRecordReader> newData, CountedCompleter<?> parentCompleter) {
        // The old and new blocks keep their order: old first, then new.
        this.listener.recordsUpdated(partition, oldData, newData);
    }

    @Override
    public void removeWhereAsync(StreamingViewId viewId, int partition, ICondition condition, CountedCompleter<?> parentCompleter) {
        // Only a condition matching all rows is supported, and it clears the whole view through
        // truncate, whatever the partition.
        if (BaseConditions.isTrueCondition(condition)) {
            listener.truncate();
        } else {
            // Any narrower condition fails here without calling the listener.
            throw new IxdaRoRuntimeException("Remove where is only supported with true condition (truncate) by stream: StreamViewId= " + streamId);
        }
    }

}
