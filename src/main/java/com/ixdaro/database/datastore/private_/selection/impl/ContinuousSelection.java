package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IContinuousSelection;
import com.ixdaro.database.datastore.internal.selection.ISelectionListener;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * Default implementation of an {@link IContinuousSelection}.
 */
public class ContinuousSelection implements IContinuousSelection {

  /**
   * The selection under the hood, of which the execution is ready to listen and for which listeners
   * can be added.
   */
  protected final IContinuousCompositeSelection underlying;

  /**
   * The ID of the materialized selection that is under this continuous one and that is selected in
   * {@link #underlying}.
   */
  protected final int selectionId;

  /**
   * Constructor.
   *
   * @param underlying the underlying continuous composite selection
   */
  public ContinuousSelection(IContinuousCompositeSelection underlying) {
    // Exactly one selection is accepted; zero or several throw IllegalArgumentException. That
    // makes 0 the only valid selection id.
    if (underlying.getSelectionCount() != 1) {
      throw new IllegalArgumentException(
          "A continuous selection cannot be created over a composite selection with more than one selection."
              + " Was "
              + underlying.getSelectionCount()
              + ".");
    }
    this.underlying = underlying;
    this.selectionId = 0;
  }

  /**
   * Constructor.
   *
   * @param underlying the underlying continuous composite selection
   * @param selectionId the id of the selection to use in the underlying continuous composite
   *     selection
   */
  protected ContinuousSelection(IContinuousCompositeSelection underlying, int selectionId) {
    // No count check here. The caller must pass an id that exists in the underlying composite
    // selection.
    this.underlying = underlying;
    this.selectionId = selectionId;
  }

  @Override
  public ISelection getSelection() {
    return this.underlying.getSelection(this.selectionId);
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return this.underlying.getRecordFormat(this.selectionId);
  }

  @Override
  public int getBaseStoreId() {
    return this.underlying.getBaseStoreId(this.selectionId);
  }

  @Override
  public void isReadyForListen() {
    this.underlying.isReadyForListen();
  }

  @Override
  public void addListener(ISelectionListener listener, boolean fastForward)
      throws NullPointerException {
    this.underlying.addListener(listener, this.selectionId, fastForward);
  }

  @Override
  public void addListener(ISelectionListener listener, ICondition condition, boolean fastForward)
      throws NullPointerException {
    // Without an explicit branch, the listener is attached on the master branch.
    addListener(listener, condition, IEpoch.MASTER_BRANCH_NAME, fastForward);
  }

  @Override
  public void addListener(
      ISelectionListener listener, ICondition condition, String branch, boolean fastForward)
      throws NullPointerException {
    this.underlying.addListener(listener, this.selectionId, condition, branch, fastForward);
  }

  @Override
  public void removeListener(final ISelectionListener listener) throws NullPointerException {
    // Removal is not scoped by selection id; the listener is removed from the underlying composite
    // selection.
    this.underlying.removeListener(listener);
  }

  @Override
  public IDictionaryProvider getDictionaries() {
    return this.underlying.getDictionaries(this.selectionId);
  }

  @Override
  public void stop() {
    // Stops the whole underlying composite selection, not just this selection id.
    this.underlying.stop();
  }

  @Override
  public String toString() {
    return "ContinuousSelection [underlying=" + this.underlying + ", selectionId=" + selectionId + "]";
  }

}
