package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.datastore.private_.selection.IShadowAwareCompositeSelectionListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IShadowAwareViewListener;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.map.TIntIntMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * This listener serves as a bridge between a stream and/or stream of aggregated tables that is using
 * (knowingly) a materialized selection created out of the stream.
 *
 * <p>This listener will redirect calls it listens on to the listener that serves the stream or
 * streaming agg table.
 */
public class AdaptingListOnlyListener implements IShadowAwareCompositeSelectionListener {

  /** The listener to push calls to */
  private final IAsyncCompositeViewListener listener;

  /** Whether this listener is shadow aware or not */
  private final boolean isShadowAware;

  /** Map holding selection look-up */
  private final Map<Integer, StreamInfo> selectionInfo;

  /**
   * Constructor
   *
   * @param listener the underlying LiVE listener
   * @param selectionInfo map from selection ID to stream ID
   */
  public AdaptingListOnlyListener(
      IAsyncCompositeViewListener listener, Map<Integer, StreamInfo> selectionInfo) {
    this.listener = listener;
    // Shadow awareness is read once, here. A listener that is not an IShadowAwareViewListener
    // always counts as not shadow aware.
    this.isShadowAware =
        (listener instanceof IShadowAwareViewListener)
            && ((IShadowAwareViewListener) listener).isShadowAware();
    this.selectionInfo = selectionInfo;
  }

  /**
   * Fails fast with a NullPointerException naming the selection when the id has no StreamInfo.
   * Every forwarded record call goes through this lookup.
   */
  private StreamingViewId toViewId(final int selectionId) {
    final StreamInfo info =
        Objects.requireNonNull(
            selectionInfo.get(selectionId),
            () -> "No matching streaming id for selection " + selectionId);
    return info.getId();
  }

  @Override
  public boolean isShadowAware() {
    return this.isShadowAware;
  }

  @Override
  public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
    this.listener.transactionStarted(epoch, transactionInformation);
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    this.listener.transactionCommitted(epoch);
  }

  @Override
  public void transactionRolledBack() {
    this.listener.transactionRolledBack();
  }

  private IAsyncCompositeViewListener.IAsyncListViewListener getListListener(
      final StreamingViewId streamId) {
    return this.listener.getListListener(streamId);
  }

  @Override
  public void recordsAddedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    final StreamingViewId streamingViewId = toViewId(selectionId);
    getListListener(streamingViewId)
        .recordsAddedAsync(streamingViewId, partitionId, records, parent);
  }

  @Override
  public void recordsDeletedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    final StreamingViewId streamingViewId = toViewId(selectionId);
    getListListener(streamingViewId)
        .recordsDeletedAsync(streamingViewId, partitionId, records, parent);
  }

  @Override
  public void partitionDroppedAsync(
      int selectionId,
      int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    final StreamingViewId streamingViewId = toViewId(selectionId);
    final IAsyncCompositeViewListener.IAsyncListViewListener selectionListener =
        getListListener(streamingViewId);

    // Each drop condition is re-expressed in stream field indexes. Conditions that touch a field
    // mapped to a negative index come back null from reorderFields and are discarded.
    final List<int[]> reorderedDropConditions =
        dropConditionsFields.stream()
            .map(fields -> reorderFields(selectionId, fields))
            .filter(Objects::nonNull)
            .toList();
    if (reorderedDropConditions.isEmpty()) {
      // The drop condition is no longer relevant with the new format
      // Convert to a delete operation
      selectionListener.recordsDeletedAsync(streamingViewId, partitionId, records, parent);
    } else {
      selectionListener.partitionDroppedAsync(
          streamingViewId, partitionId, reorderedDropConditions, records, parent);
    }
  }

  /**
   * partitionDroppedAsync calls toViewId before this, so the selection id already has an entry
   * here.
   */
  private int[] reorderFields(int selectionId, int[] fields) {
    // Select the right origin for the reordering
    final StreamInfo info = this.selectionInfo.get(selectionId);
    final TIntIntMap storeToStreamFieldMapping = info.getFieldMapping();
    return reorderFields(storeToStreamFieldMapping, fields);
  }

  /**
   * Method to reorder an array of fields with respect to a field mapping.
   *
   * @param mapping A mapping from current field index to destination field index
   * @param fields The array of fields to reorder
   * @return The new array of field indexes, or {@code null} if one of the fields is mapped to a
   *     negative index.
   */
  static int[] reorderFields(TIntIntMap mapping, int[] fields) {
    // Worked example: with mapping {3→0, 5→1}, fields [5, 3] become [1, 0]. If any field maps to
    // -1, the whole array is dropped (null).
    final int[] reorderedFields = new int[fields.length];
    for (int i = 0; i < fields.length; i++) {
      reorderedFields[i] = mapping.get(fields[i]);
    }

    // Do we still have a match ? --> Not all fields are defined, null them
    if (Arrays.stream(reorderedFields).allMatch(v -> v >= 0)) {
      return reorderedFields;
    } else {
      return null;
    }
  }

  @Override
  public void recordsUpdatedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues,
      CountedCompleter<?> parent) {
    final StreamingViewId streamingViewId = toViewId(selectionId);
    getListListener(streamingViewId)
        .recordsUpdatedAsync(streamingViewId, partitionId, oldValues, newValues, parent);
  }

  @Override
  public Exception onSelfFailure(Throwable cause) {
    return listener.onSelfFailure(cause);
  }

  /**
   * Holder of the ID and field mapping from the selection to the stream.
   *
   * @param id the {@link StreamingViewId} of the store associated with the selection.
   * @param fieldMapping A mapping from the selection field IDs to the original store field IDs.
   */
  @Value
  @NonFinal
  public static class StreamInfo {
    StreamingViewId id;
    /**
     * Keys are field indexes as they arrive in drop conditions; values are the indexes to send to
     * the list listener.
     */
    TIntIntMap fieldMapping;
  }
}
