package com.ixdaro.database.datastore.internal.selection;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;

/**
 * {@link ISelectionListener Listener} for operations of <b>additions</b>, <b>updates</b> and
 * <b>deletions</b> in a particular selection.
 *
 */
public interface ISelectionListener {

  /**
   * Method called when the local store starts a transaction.
   *
   * @param version The {@link IEpoch} that will be used for updates.
   * @param txInfo The information related to the transaction that start.
   */
  default void transactionStarted(IEpoch version, ITransactionInformation txInfo) {
  }

  /**
   * Method called when a transaction is committed in the local store.
   *
   * @param version The version that is now accessible
   */
  default void transactionCommitted(IEpoch version) {
  }

  /** Method called when a pending transaction is rolled back in the local store. */
  default void transactionRolledBack() {
  }

  /**
   * Notifies that a set of records has been <b>added</b> to the associated partition.
   *
   * <p>The data passed to this method is <b>immutable</b>, and can thus be stored directly for
   * later usage.
   *
   * @param partitionId identifier of the partition.
   * @param records The added records.
   * @see IRecordBlock#isImmutable()
   */
  default void recordsAdded(final int partitionId, final IRecordBlock<? extends IRecordReader> records) {
  }

  /**
   * Notifies that a set of records has been <b>deleted</b> from the associated partition.
   *
   * @param partitionId identifier of the partition.
   * @param records The deleted records.
   * @see IRecordBlock#isImmutable()
   */
  default void recordsDeleted(final int partitionId, final IRecordBlock<? extends IRecordReader> records) {
  }

  /**
   * Notifies that a set of records has been <b>updated</b> into the associated partition.
   *
   * @param partitionId identifier of the partition.
   * @param oldValues The old values of the updated records.
   * @param newValues The new values of the updated records.
   * @see IRecordBlock#isImmutable()
   */
  default void recordsUpdated(
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues) {
  }

  /**
   * Indicates that the elements of the conditions defined by {@code dropConditionsFields}
   * following {@code dropConditionsValues} have been dropped from the associated partition.
   *
   * @param partitionId identifier of the partition.
   * @param dropConditionsFields The fields describing the conditions under which elements have been
   *        dropped.
   * @param dropConditionsValues The values for which each field has been deleted.
   * @see IRecordBlock#isImmutable()
   */
  default void partitionDropped(
      final int partitionId,
      final List<int[]> dropConditionsFields,
      final IRecordBlock<? extends IRecordReader> dropConditionsValues) {
  }

  /**
   * Notifies that a failure was detected into the client selection.
   *
   * @param failure the failure that occurred.
   * @return an exception resulting from handling this notification, {@code null} by default.
   */
  default Exception onSelfFailure(final Throwable failure) {
    // By default the failure is ignored and no exception of its own is reported. Overriding lets a
    // listener return an exception that arose while it handled the failure.
    return null;
  }

}
