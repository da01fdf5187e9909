package com.ixdaro.database.datastore.private_.selection;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/** Interface that any object interested in the updates of a Store should implement. */
public interface IAsyncCompositeSelectionListener {
  /**
   * Called right before a transaction is started on the selection.
   *
   * <p>A transaction is started for a given epoch before any update is done during this epoch.
   *
   * @param epoch epoch of the transaction
   * @param transactionInfo Information on the context in which the transaction was started.
   */
  @SuppressWarnings("unused")
  default void transactionStarted(
      final IEpoch epoch, final ITransactionInformation transactionInfo) {
    // Nothing to do
  }

  /**
   * Called at the end of an epoch transaction.
   *
   * @param epoch Epoch committed.
   */
  @SuppressWarnings("unused")
  default void transactionCommitted(final IEpoch epoch) {
    // Nothing to do
  }

  /** Called when the current epoch is rolled back. */
  default void transactionRolledBack() {
    // Nothing to do
  }

  /**
   * Called when some records have been added to a selection.
   *
   * @param selectionId Id of the selection.
   * @param partitionId Id of the partition.
   * @param insertedRecords The content of the added records in the selection.
   * @param operationParent A task that will complete when all the tasks the listener start will
   *     also have completed. A listener should always create its subtasks with this `operationParent` as a parent.
   */
  @SuppressWarnings("unused")
  default void recordsAddedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> insertedRecords,
      CountedCompleter<?> operationParent) {
    // Nothing to do
  }

  /**
   * Called when some records are about to be deleted from a partition by a delete query.
   *
   * @param selectionId Id of the selection.
   * @param partitionId Id of the partition.
   * @param records Records to be removed from the partition.
   * @param operationParent A task that will complete when all the tasks the listener start will
   *     also have completed. A listener should always create its subtasks with this `operationParent` as a parent.
   */
  @SuppressWarnings("unused")
  default void recordsDeletedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> operationParent) {
    // Nothing to do
  }

  /**
   * Called when a range of rows has been dropped from a partition.
   *
   * @param selectionId Id of the selection.
   * @param partitionId Id of the partition.
   * @param dropConditionFields Array of the fields dropped.
   * @param droppedRecords The record bloc containing all entries that have been dropped.
   * @param operationParent A task that will complete when all the tasks the listener start will
   *     also have completed. A listener should always create its subtasks with this `operationParent` as a parent.
   */
  @SuppressWarnings("unused")
  default void partitionDroppedAsync(
      final int selectionId,
      final int partitionId,
      final List<int[]> dropConditionFields,
      final IRecordBlock<? extends IRecordReader> droppedRecords,
      CountedCompleter<?> operationParent) {
    // Nothing to do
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
   * @param operationParent A task that will complete when all the tasks the listener start will
   *     also have completed. A listener should always create its subtasks with this `operationParent` as a parent.
   */
  @SuppressWarnings("unused")
  default void recordsUpdatedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues,
      CountedCompleter<?> operationParent) {
    // Nothing to do
  }

  /**
   * Called to signal to the listener that it has been disabled.
   *
   * <p>The listener is ensured to not receive additional notifications.
   *
   * @param selectionId the current selection ID.
   */
  @SuppressWarnings("unused")
  default void disabled(final int selectionId) {
    // Nothing to do
  }

  /**
   * Retrieves the selection IDs of all the selections the listener is subscribed to.
   *
   * <p>Will return {@code null} if the listener is subscribed to all selections.
   *
   * @return the selection IDs this listener is subscribed to, or {@code null}.
   */
  default int[] getSelectionsIdsListenedToOrNull() {
    // Returning null, rather than an array of ids, is what marks the listener as subscribed to
    // every selection. So a listener that overrides none of these methods hears about all
    // selections. It still does nothing, because every notification above defaults to a no-op. An
    // override that returns ids limits the listener to those selections. Implementers then only
    // need to override the notifications they care about.
    return null;
  }

  /**
   * In case of an exception is thrown from a method of this listener, this defines what listener
   * failure to return. It can be the exception passed as a parameter, some wrapper of it, or a
   * totally different exception.
   *
   * @param error Failure thrown by the listener's execution.
   * @return Exception linked to the listener failure or {@code null} if none is thrown.
   */
  default Exception onSelfFailure(final Throwable error) {
    // By default no exception is reported for a failure of this listener: null means none is
    // thrown. Override this to return the error itself, a wrapper of it, or another exception when
    // the failure must surface. Wrappers that delegate inherit whatever their delegate returns
    // here. Whatever is returned becomes the failure linked to this listener.
    return null;
  }
}
