package com.ixdaro.database.datastore.private_.selection;

import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/** Interface that any object interested in the updates of a Store should implement. */
public interface ICompositeSelectionListener extends IAsyncCompositeSelectionListener {
  /**
   * Called when some records have been added to a selection.
   *
   * @param selectionId Id of the selection.
   * @param insertedRecords The content of the added records in the selection.
   */
  @SuppressWarnings("unused")
  default void recordsAdded(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> insertedRecords) {
    // Nothing to do
  }

  /**
   * Synchronous bridge: the async callback calls recordsAdded on the calling thread and ignores
   * parentTask. No subtask is ever attached to the operation parent, so any work must be finished
   * before recordsAdded returns. Listeners that need to fork work should implement the async
   * method directly instead.
   */
  @Override
  default void recordsAddedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> insertedRecords,
      CountedCompleter<?> parentTask) {
    // parentTask is dropped here.
    recordsAdded(selectionId, partitionId, insertedRecords);
  }

  /**
   * Called when records in a selection are about to be updated.
   *
   * <p>An update can be done either by a add record method or an update query.
   *
   * @param selectionId Id of the selection.
   * @param partitionId The id of the partition.
   * @param oldValues Old values of these elements.
   * @param newValues New values of these elements.
   */
  @SuppressWarnings("unused")
  default void recordsUpdated(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues) {
    // Nothing to do
  }

  /**
   * Same bridge for updates: oldValues and newValues are passed through unchanged and the parent
   * task is ignored.
   */
  @Override
  default void recordsUpdatedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues,
      CountedCompleter<?> parentTask) {
    // The update is handled in full on this thread before the parent task can complete.
    recordsUpdated(selectionId, partitionId, oldValues, newValues);
  }

  /**
   * Called when some records are about to be deleted from a partition by a delete query.
   *
   * @param selectionId Id of the selection.
   * @param records Records to be removed from the partition.
   */
  @SuppressWarnings("unused")
  default void recordsDeleted(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records) {
    // Nothing to do
  }

  /**
   * Same bridge for deletes. Records are reported before removal, and the work runs synchronously.
   */
  @Override
  default void recordsDeletedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parentTask) {
    recordsDeleted(selectionId, partitionId, records);
  }

  /**
   * Called when a range of rows has been dropped from a partition.
   *
   * @param selectionId Id of the selection.
   * @param partitionId Id of the partition.
   * @param dropConditionFields Array of the fields dropped.
   * @param records The record bloc containing all the fields in the dropped entry.
   */
  @SuppressWarnings("unused")
  default void partitionDropped(
      final int selectionId,
      final int partitionId,
      final List<int[]> dropConditionFields,
      final IRecordBlock<? extends IRecordReader> records) {
    // Nothing to do
  }

  @SuppressWarnings("unused")
  @Override
  default void partitionDroppedAsync(
      final int selectionId,
      final int partitionId,
      final List<int[]> dropConditionsFields,
      final IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parentTask) {
    // Drop conditions and dropped records are forwarded as received. The parent task is ignored,
    // as in the other bridges.
    partitionDropped(selectionId, partitionId, dropConditionsFields, records);
  }
}
