package com.ixdaro.database.datastore.internal.selection;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.private_.plan.ITransactionContent;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.database.internal.schema.RegistrationOptionsInternal;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;

/** A composite selection exposing methods to control its updates. */
public interface IContinuousCompositeSelection {

  /** @return The priority of this composite selection */
  int getPriority();

  /**
   * @param selectionId the index of the elemental selection
   * @return the elemental selection matching this index
   */
  ISelection getSelection(int selectionId);

  /**
   * @param selectionId the index of the elemental selection
   * @return the id of the {@link IStore} that contains the records of the elemental selection of
   *     this index
   */
  int getBaseStoreId(int selectionId);

  /**
   * Returns the record format of the elemental selection corresponding to the {@code selectionId}.
   *
   * @param selectionId the index of the elemental selection
   * @return the record format of the elemental selection
   */
  IRecordFormat getRecordFormat(int selectionId);

  /**
   * Returns the dictionary provider associated to the elemental selection corresponding to the
   * {@code selectionId}.
   *
   * @param selectionId the index of the elemental selection
   * @return The dictionary provider associated to the elemental selection
   */
  IDictionaryProvider getDictionaries(int selectionId);

  /** @return The number of elemental selections composing this selection. */
  int getSelectionCount();

  /**
   * Notifies the composite selection that a transaction has started.
   *
   * @param version The version the updated stores will switch to.
   * @param txInfo The information about the ongoing transaction.
   */
  public void transactionStarted(final IEpoch version, final ITransactionInformation txInfo);

  /**
   * Notifies the client selection that the ongoing transaction has been committed and that the
   * updated stores have been switched to {@code version}.
   *
   * @param version The version to which all the updated stores have been switched
   */
  public void transactionCommitted(final IEpoch version);

  /**
   * Notifies the client selection that the ongoing transaction has been rolled back and that the
   * pending updates have been discarded.
   */
  public void transactionRolledBack();

  /**
   * Notifies the composite selection that the selection is about to be listened to. Any change of
   * structure of the chosen datastore implementation must then be forbidden until the end of the
   * associated query execution.
   */
  void isReadyForListen();

  /**
   * Convenient method to calling {@link #addListener(ISelectionListener, int, boolean)} with {@code
   * dictionarizedListStream} at {@code true}.
   *
   * @param listener The {@link ISelectionListener} to add.
   * @param selectionIndex the index of the elemental selection
   * @see #addListener(ISelectionListener, int)
   */
  default void addListener(ISelectionListener listener, int selectionIndex) {
    // Forwards with dictionarizedListStream set to true, so updates for this listener are
    // published only in their dictionarized representation. Other behaviour, including triggering
    // isReadyForListen, is left to the three-argument overload.
    this.addListener(listener, selectionIndex, true);
  }

  /**
   * Adds an {@link ISelectionListener} for a particular elemental selection indicated by {@code
   * selectionIndex}. If the client selection is not ready to listen (i.e.: {@link
   * #isReadyForListen()} has not been called before), then this method will trigger {@link
   * #isReadyForListen()} in order to ensure listenability.
   *
   * <p>If {@code dictionarizedListStream} is {@code true}, updates will only be published for their
   * dictionarized representation. Moreover, after the {@code transactionStarted} callback is called
   * on {@code listener}, it will get the already existing records through a call to the {@code
   * transactionCommitted} callback. If {@code addListener} is called at the same time as the apply
   * phase or the reverse-apply phase, then these events will only be sent to the registered
   * listeners when sending the snapshot or just before the reverse-apply phase.
   *
   * <p>The dictionarized representation of the record corresponds to all the fields associated to a
   * dictionarizable store being inside the record array.
   *
   * @param listener The {@link ISelectionListener} to add.
   * @param selectionIndex the index of the elemental selection
   * @param dictionarizedListStream Whether to stream changes using the dictionarised values, base
   *     store domain values or both.
   */
  void addListener(
      ISelectionListener listener,
      int selectionIndex,
      boolean dictionarizedListStream);

  /**
   * Convenient method to calling {@link #addListener(ISelectionListener, int, String, boolean)}
   * with {@code dictionarizedListStream} at {@code true}.
   *
   * @param listener The {@link ISelectionListener} to add.
   * @param selectionIndex the index of the elemental selection
   * @param branch the branch where the selection will be listened
   * @see #addListener(ISelectionListener, int, String)
   */
  default void addListener(
      ISelectionListener listener,
      int selectionIndex,
      String branch) {
    // Same default as the overload without a branch. The branch is passed through unchanged, and
    // dictionarizedListStream is forced to true.
    this.addListener(listener, selectionIndex, branch, true);
  }

  /**
   * Adds an {@link ISelectionListener} under a particular branch for a particular elemental
   * selection indicated by {@code selectionIndex}. If the client selection is not ready to listen
   * (i.e.: {@link #isReadyForListen()} has not been called before), then this method will trigger
   * {@link #isReadyForListen()} in order to ensure listenability.
   *
   * <p>If {@code dictionarizedListStream} is {@code true}, updates will only be published for their
   * dictionarized representation. Moreover, after the {@code transactionStarted} callback is called
   * on {@code listener}, it will get the already existing records through a call to the {@code
   * transactionCommitted} callback. If {@code addListener} is called at the same time as the apply
   * phase or the reverse-apply phase, then these events will only be sent to the registered
   * listeners when sending the snapshot or just before the reverse-apply phase.
   *
   * <p>The dictionarized representation of the record corresponds to all the fields associated to a
   * dictionarizable store being inside the record array.
   *
   * @param listener The {@link ISelectionListener} to add.
   * @param selectionIndex the index of the elemental selection
   * @param branch the branch where the selection will be listened
   * @param dictionarizedListStream Whether to stream changes using the dictionarised values, base
   *     store domain values or both.
   */
  public void addListener(
      ISelectionListener listener,
      int selectionIndex,
      String branch,
      boolean dictionarizedListStream);

  /**
   * Adds an {@link ISelectionListener} for a particular elemental selection indicated by {@code
   * selectionIndex} and filtered on a particular {@code condition}.
   *
   * <p>Note that contrarily to the {@link #addListener(ISelectionListener, int, String)} method, no
   * snapshot will be done synchronously in the callee thread. Besides, the method does not need to
   * be called inside of an explicit transaction (it will implicitly create one).
   *
   * @param listener The {@link ISelectionListener} to add.
   * @param selectionIndex the index of the elemental selection
   * @param condition the condition on which the selection shall be filtered
   */
  public void addListener(
      ISelectionListener listener,
      int selectionIndex,
      ICondition condition);

  /**
   * Convenient method to calling {@link #addListener(ISelectionListener, int, ICondition, String,
   * boolean)} with {@code dictionarizedListStream} at {@code true}.
   *
   * @param listener The {@link ISelectionListener} to add.
   * @param selectionIndex the index of the elemental selection
   * @param condition the condition on which the selection shall be filtered
   * @param branch the branch where the selection will be listened
   * @see #addListener(ISelectionListener, int, ICondition)
   */
  default CompletionStage<Void> addListener(
      ISelectionListener listener,
      int selectionIndex,
      ICondition condition,
      String branch) {
    // Returns the future of the five-argument overload unchanged, with dictionarizedListStream
    // forced to true. Completion therefore follows that overload: the snapshot is not taken
    // synchronously in the calling thread.
    return this.addListener(listener, selectionIndex, condition, branch, true);
  }

  /**
   * Adds an asynchronous {@link ISelectionListener} for a particular elemental selection indicated
   * by {@code selectionIndex}, filtered on a particular {@code condition} and under a particular
   * {@code branch}.
   *
   * <p>Note that contrarily to the {@link #addListener(ISelectionListener, int, String, boolean)}
   * method, no snapshot will be done synchronously in the callee thread. Besides, the method does
   * not need to be called inside of an explicit transaction (it will implicitly create one).
   *
   * <p>If {@code dictionarizedListStream} is {@code true}, updates will only be published for their
   * dictionarized representation.
   *
   * <p>The dictionarized representation of the record corresponds to all the fields associated to a
   * dictionarizable store being inside the record array.
   *
   * @param listener The {@link ISelectionListener} to add.
   * @param selectionIndex the index of the elemental selection
   * @param condition the condition on which the selection shall be filtered
   * @param branch the branch where the selection will be listened
   * @param dictionarizedListStream Whether to stream changes using the dictionarised values, base
   *     store domain values or both.
   */
  public CompletionStage<Void> addListener(
      ISelectionListener listener,
      int selectionIndex,
      ICondition condition,
      String branch,
      boolean dictionarizedListStream);

  /**
   * Convenient method calling {@link #addListener(IAsyncCompositeSelectionListener, String)} with
   * {@code branch} at {@link IEpoch#MASTER_BRANCH_NAME}.
   *
   * @param listener The {@link IAsyncCompositeSelectionListener} to add.
   * @see #addListener(IAsyncCompositeSelectionListener, String)
   */
  public default CompletionStage<Void> addListener(final IAsyncCompositeSelectionListener listener) {
    // Registers on the master branch. The returned future completes once the snapshot events are
    // queued, not once they are processed. Increments may still arrive afterwards, so the caller
    // must handle them on a single thread.
    return this.addListener(
        listener,
        IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * Adds an {@link IAsyncCompositeSelectionListener} under the given {@code branch}. This method is not
   * synchronous: it will return as soon as all required events related to the snapshot have been
   * put in the events queue without waiting for them to be processed.
   *
   * <p>In particular, any increment in the snapshot will be processed <b>after</b> the snapshot is
   * returned by this method, and without any guarantee that it will be processed by the future
   * returned by this method. It is thus important to synchronize the snapshot increments on a
   * unique thread to not lose any update.
   *
   * @param listener The {@link IAsyncCompositeSelectionListener} to add.
   * @param branch the branch where the selection will be listened
   */
  public CompletionStage<Void> addListener(
      IAsyncCompositeSelectionListener listener,
      String branch);

  /**
   * Adds an {@link IAsyncCompositeSelectionListener} with the given {@code conditions}.
   * <p>
   * This method is not synchronous: it will return as soon as all required events related to the snapshot have been
   * put in the events queue without waiting for them to be processed.
   * <p>
   * In particular, any increment in the snapshot will be processed <b>after</b> the snapshot is returned by this
   * method, and without any guarantee that it will be processed by the future returned by this method. It is thus
   * important to synchronize the snapshot increments on a unique thread to not lose any update.
   *
   * @param listener
   *            The {@link IAsyncCompositeSelectionListener} to add.
   * @param conditions
   *            list of conditions for each elemental selection.
   */
  public CompletionStage<Void> addListener(
      IAsyncCompositeSelectionListener listener,
      List<ICondition> conditions);

  /**
   * Convenient method calling
   * {@link #addListener(IAsyncCompositeSelectionListener, List, RegistrationOptionsInternal)} with {@code options}
   * built by {@link RegistrationOptionsInternal#builder()} where {@code branch} is set to the
   * input {@code branch} and {@code dictionarizedListStream} is set to {@code true}.
   *
   * @param listener
   *          The {@link IAsyncCompositeSelectionListener} to add.
   * @param branch
   *          The branch of the dictionaries against which to dictionarize the updates.
   * @param conditions
   *          The conditions to be matched against records to add them to the snapshot.
   * @see #addListener(IAsyncCompositeSelectionListener, List, RegistrationOptionsInternal)
   * @see #addListener(IAsyncCompositeSelectionListener, String)
   */
  public default CompletionStage<Void> addListener(
      final IAsyncCompositeSelectionListener listener,
      final List<ICondition> conditions,
      final String branch) {
    // Only the branch and the dictionarized stream are set on the builder. Every other
    // registration option keeps whatever value the builder gives it when left unset. The
    // conditions list is passed through as is, one entry per elemental selection.
    return this.addListener(
        listener,
        conditions,
        RegistrationOptionsInternal.builder().branch(branch).dictionarizedListStream(true).build());
  }

  /**
   * Adds an {@link IAsyncCompositeSelectionListener} with the given registration options and
   * {@link ICondition}s used to filter the streamed and recovered data.
   * <p>
   * This method is not synchronous: it will return as soon as all required events related to the snapshot have been
   * put in the events queue without waiting for them to be processed.
   * <p>
   * In particular, any increment in the snapshot will be processed <b>after</b> the snapshot is returned by this
   * method, and without any guarantee that it will be processed by the future returned by this method. It is thus
   * important to synchronize the snapshot increments on a unique thread to not lose any update.
   *
   * @param listener
   *          The {@link IAsyncCompositeSelectionListener} to add.
   * @param conditions
   *          list of conditions for each elemental selection.
   * @param options
   *          The registration options.
   */
  public CompletionStage<Void> addListener(
      IAsyncCompositeSelectionListener listener,
      List<ICondition> conditions,
      RegistrationOptionsInternal options);

  /**
   * Removes a {@link IAsyncCompositeSelectionListener listener} from the selection.
   *
   * @param listener The listener to remove
   */
  public void removeListener(final IAsyncCompositeSelectionListener listener) throws NullPointerException;

  /**
   * Removes a {@link ISelectionListener listener} from the selection.
   *
   * @param listener The listener to remove
   */
  public void removeListener(final ISelectionListener listener) throws NullPointerException;

  /**
   * Indicates that the execution of this query has been stopped. Any further transaction will not
   * trigger any event to this query callback listener.
   */
  public void stop();

  /**
   * To be called whenever a transaction is committed, to publish the transaction on all selections.
   *
   * @param transactionContent
   *          The {@link ITransactionContent} describing the content of the transaction.
   * @param toCompleteOnTxProcessed
   *          The completer that should be completed as soon as the transaction has been processed by all client
   *          selections.
   */
  public void publishTransactionContent(
      final ITransactionContent transactionContent,
      final CountedCompleter<?> toCompleteOnTxProcessed);

  /**
   * Add a new Selection.
   *
   * @param selection The selection
   * @return the ID associated to the new Selection.
   */
  public int addSelection(final ISelection selection);

  /**
   * Disable a Selection, making it not used (and so not tracked) anymore.
   *
   * @param SelectionIndex the index of the selection to disable.
   */
  public void disableSelection(final int SelectionIndex);

  /**
   * Re-enable a Selection, making it used again from the time it is re-enabled.
   *
   * @param SelectionIndex the index of the selection to re-enable.
   */
  public void reenableSelection(final int SelectionIndex);

  /**
   * Check if a Selection is enabled.
   *
   * @param SelectionIndex the index of the selection to check.
   * @return whether the selection is enabled.
   */
  public boolean isEnabled(final int SelectionIndex);

  /**
   * <b>WARNING:</b> This method is not thread-safe, it must be called and the call must instantly return before any
   * concurrent operation altering the result of this method (new selection creation, transaction start,rollback).
   *
   * @return The list of all selection including disabled selections.
   */
  public default ISelection[] getAllSelectionsIncludingDisabled() {

    // The array is sized once, but the loop bound calls getSelectionCount() again on every pass.
    // If a selection is added while this runs, the index goes past the array's end. A rollback or
    // transaction start can likewise change what getSelection returns mid-loop. This is why the
    // method requires that no such operation runs concurrently.
    final ISelection[] selections = new ISelection[this.getSelectionCount()];
    // Ids are taken to be exactly 0 to count minus 1. Disabled selections are included, because
    // getSelection is never filtered through isEnabled. With a count of zero the loop does not run
    // and an empty array is returned.
    for (int selectionId = 0; selectionId < this.getSelectionCount(); ++selectionId) {
      selections[selectionId] = this.getSelection(selectionId);
    }
    // A new array is built on every call, so changing it does not affect the composite selection.
    // The elements are the same instances that getSelection returns.
    return selections;
  }
}
