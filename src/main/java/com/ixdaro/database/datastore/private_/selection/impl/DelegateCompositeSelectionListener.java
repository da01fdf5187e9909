/*
 * Forwards each listener call it overrides (transaction start, commit and rollback, record adds,
 * deletes and updates, partition drops, disable notices and the query for listened selection ids)
 * unchanged to one wrapped IAsyncCompositeSelectionListener. The only state of its own is the
 * shadow-aware flag, fixed at construction either from the delegate or from the caller. Subclasses
 * reach the wrapped listener through the protected field or getDelegate.
 */
package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.IDelegateCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.IShadowAwareCompositeSelectionListener;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Default listener that simply delegates all the calls to its internal delegate.
 *
 * @see IDelegateCompositeSelectionListener#getDelegate()
 */
public class DelegateCompositeSelectionListener
    implements IDelegateCompositeSelectionListener {

  /** The delegate */
  protected final IAsyncCompositeSelectionListener delegate;

  /** The shadow aware status */
  protected final boolean isShadowAware;

  /**
   * Constructor building the shadow aware status off the delegate.
   *
   * @param delegate the delegate to which all calls should be passed
   */
  public DelegateCompositeSelectionListener(IAsyncCompositeSelectionListener delegate) {
    this.delegate = delegate;
    // True only when the delegate implements IShadowAwareCompositeSelectionListener and reports
    // itself shadow aware; any other delegate, including null since instanceof is false for null,
    // yields false.
    this.isShadowAware =
            (delegate instanceof IShadowAwareCompositeSelectionListener)
                    && ((IShadowAwareCompositeSelectionListener) delegate).isShadowAware();
  }

  /**
   * Takes the flag from the caller, so the reported shadow-awareness can differ from what the
   * delegate itself reports.
   */
  public DelegateCompositeSelectionListener(IAsyncCompositeSelectionListener delegate, boolean isShadowAware) {
    this.delegate = delegate;
    this.isShadowAware = isShadowAware;
  }

  @Override
  public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
    this.delegate.transactionStarted(epoch, transactionInformation);
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    this.delegate.transactionCommitted(epoch);
  }

  @Override
  public void transactionRolledBack() {
    this.delegate.transactionRolledBack();
  }

  @Override
  public void recordsAddedAsync(
      int sectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    // The id is passed on as is; unlike AdaptingListOnlyListener, no selection-to-stream id
    // translation happens here.
    this.delegate.recordsAddedAsync(sectionId, partitionId, records, parent);
  }

  @Override
  public void recordsDeletedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    this.delegate.recordsDeletedAsync(selectionId, partitionId, records, parent);
  }

  @Override
  public void recordsUpdatedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues,
      CountedCompleter<?> parent) {
    this.delegate.recordsUpdatedAsync(selectionId, partitionId, oldValues, newValues, parent);
  }

  @Override
  public void partitionDroppedAsync(
      int selectionId,
      int partitionId,
      List<int[]> valuesByField,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    // Drop conditions reach the delegate in their original field order; no field remapping is
    // applied.
    this.delegate.partitionDroppedAsync(selectionId, partitionId, valuesByField, records, parent);
  }

  @Override
  public IAsyncCompositeSelectionListener getDelegate() {
    return this.delegate;
  }

  @Override
  public boolean isShadowAware() {
    return this.isShadowAware;
  }

  @Override
  public void disabled(int selectionId) {
    this.delegate.disabled(selectionId);
  }

  @Override
  public int[] getSelectionsIdsListenedToOrNull() {
    // Whatever the delegate returns, null included, is returned untouched.
    return this.delegate.getSelectionsIdsListenedToOrNull();
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    // The runtime class name is used so subclasses print their own name, and the delegate's own
    // toString is appended, so nested wrappers print as a chain.
    b.append(this.getClass().getName());
    b.append(" [delegate=");
    b.append(this.delegate);
    b.append(", isShadowAware=");
    b.append(this.isShadowAware);
    b.append("]");
    return b.toString();
  }
}
