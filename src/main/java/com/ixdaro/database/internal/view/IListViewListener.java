package com.ixdaro.database.internal.view;

import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;

/**
 * Listener of the record-level events of a list view.
 */
public interface IListViewListener extends ITransactionalViewListener {

  /**
   * Event method triggered when records are added.
   *
   * @param partitionId The partition in which these records are added.
   *
   * @param records The records added.
   */
  void recordsAdded(int partitionId, IRecordBlock<? extends IRecordReader> records);

  /**
   * Event method triggered when records are deleted.
   *
   * @param partitionId The partition in which the deletion happened.
   * @param records The deleted records.
   */
  void recordsDeleted(int partitionId, IRecordBlock<? extends IRecordReader> records);

  /**
   * Event method triggered when records are updated.
   *
   * @param partitionId The partition in which the update occurs.
   * @param oldRecords The old versions of the updated records.
   * @param newRecords The new versions of the updated records.
   */
  void recordsUpdated(
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldRecords,
      IRecordBlock<? extends IRecordReader> newRecords);

  /**
   * Event method triggered when a partition is dropped; the records and the drop condition fields
   * are passed on unchanged by the adapters.
   */
  void partitionDropped(
      int partitionId,
      List<int[]> dropConditionsFields,
      IRecordBlock<? extends IRecordReader> records);

  /**
   * Event method triggered when the view is truncated.
   */
  void truncate();

  /**
   * Returns null instead of an exception by default; implementations that must report their own
   * failure have to override this.
   */
  @Override
  default Exception onSelfFailure(Throwable cause) {
    return null;
  }
}
