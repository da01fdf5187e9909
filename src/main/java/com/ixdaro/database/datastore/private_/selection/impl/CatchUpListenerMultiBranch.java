package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.selection.ITransactionPublishingScheduler;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.IDelegateCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.ISelectionMetadata;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.concurrency.internal.impl.ICompleterChain;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link IDelegateCompositeSelectionListener} that will perform the update to the current epoch
 * of a delegate when listened to an already started materialized selection with multiple branches.
 * It also forwards all the calls to the delegate once the delegate is up-to-date with the selection.
 *
 * <p>Important: This listener does not correctly handle cases when revisions are added during the
 * upload even though it supports such cases.The listener is not strictly speaking linearizable.
 * This would require a complex synchronization event under a tree multiversion scheme, while being
 * a very edge-case scenario at the end of the day.
 *
 * @see IDelegateCompositeSelectionListener
 */
public class CatchUpListenerMultiBranch extends ACatchUpListener
    implements IDelegateCompositeSelectionListener {

  /** Class logger */
  private static final Logger LOGGER =
      Logger.getLogger(CatchUpListenerMultiBranch.class.getName());

  /** The transaction manager */
  protected final ITransactionManager transactionManager;

  /**
   * Scheduler handed to the initial FastForward to fetch data while catching up.
   */
  protected final ITransactionPublishingScheduler transactionPublishingScheduler;

  /** Selection conditions used to filter looked up adds/deletes */
  protected final Map<Integer, ICondition> conditions;

  /**
   * Constructor.
   *
   * @param delegate the delegate listener
   * @param mvDatastoreSchema the datastore schema of the delegate
   * @param flatteningInstructions a mapping from selection ID to flattening field mappings
   * @param selectionsMetadata the metatdata for the selections listened to
   * @param onUpdateFinished callback to run once the catch up is finished
   * @param transactionManager the transaction manager
   * @param conditions the condition to apply to the delta query (keys are selection ids)
   * @param transactionPublishingScheduler the scheduler used to fetch the data during the catch up
   * @see ICondition
   */
  public CatchUpListenerMultiBranch(
      final IAsyncCompositeSelectionListener delegate,
      final IMultiVersionDatastoreSchema mvDatastoreSchema,
      final Map<Integer, int[]> flatteningInstructions,
      final List<ISelectionMetadata> selectionsMetadata,
      final Consumer<Exception> onUpdateFinished,
      final ITransactionManager transactionManager,
      final Map<Integer, ICondition> conditions,
      final ITransactionPublishingScheduler transactionPublishingScheduler) {
    super(
        delegate, mvDatastoreSchema, flatteningInstructions, selectionsMetadata, onUpdateFinished);
    this.conditions = conditions;
    this.transactionPublishingScheduler = transactionPublishingScheduler;
    this.transactionManager = transactionManager;
  }

  /**
   * After each delta between two branch heads, the delegate receives a commit at the target
   * version's epoch.
   */
  @Override
  protected void onDeltaQueryRegularCompletion(
      IInternalDatastoreSchemaVersion fromVersion, IInternalDatastoreSchemaVersion toVersion) {
    delegate.transactionCommitted(toVersion.getEpoch());
  }

  /**
   * Appends the version of every head to the given list without clearing it, then sorts by
   * ascending epoch id. The order matters: the first element is the fast-forward start, and deltas
   * go from each head to the next.
   */
  protected void getBranchHeads(List<IInternalDatastoreSchemaVersion> branchHeads) {
    // Get the branch heads, sorted by epoch
    final IVersionHistory<? extends IInternalDatastoreSchemaVersion> versionHistory =
        this.mvDatastoreSchema.getVersionHistory();
    for (IHeadInfo<? extends IInternalDatastoreSchemaVersion> info :
        versionHistory.getHeads().values()) {
      branchHeads.add(info.getVersion());
    }
    branchHeads.sort(Comparator.comparingLong(IVersion::getEpochId));
  }

  /**
   * Forwarding is switched on before the callback runs, so any call arriving after the caller is
   * notified reaches the delegate.
   */
  protected void deactivate() {
    // Forward all the future calls to the listener.
    setForwarding();
    // Notify the callback of the fact that we are done
    this.onUpdateFinished.accept(null);
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.log(
          Level.FINE,
          this + " caught up with current epoch for all branches.");
    }
  }

  /**
   * On a fatal failure, events are blocked rather than forwarded, and the callback receives the
   * cause wrapped in an IxdaRoRuntimeException.
   */
  protected void deactivateOnFailure(Throwable ex) {
    // Block all the future calls to the listener.
    setBlocking();
    // Notify the callback of the fact that we are done
    this.onUpdateFinished.accept(
        new IxdaRoRuntimeException("Failed to do initial catch up for listener.", ex));
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.log(
          Level.FINE,
          this + " could not catch up.");
    }
  }

  /**
   * The root completer has a null parent, so it is not attached to any caller's completer tree.
   */
  protected CountedCompleter<?> getCatchUpProcess() {
    return new CancellableCountedCompleter<Void>((CountedCompleter<?>) null) {

      @Override
      public void computeSafely() {
        final CatchUpListenerMultiBranch outer = CatchUpListenerMultiBranch.this;

        // The representation of the multiversion state we are going to replay
        final List<IInternalDatastoreSchemaVersion> branchHeads = new ArrayList<>();

        final CountedCompleter<?> catchUpProcess =
            CompleterChain.from(this)
                // Starting from the first branch head, catch up.
                .execute(
                    (completer) -> {
                      // Get the branch heads
                      getBranchHeads(branchHeads);

                      // A full fast forward to the lowest-epoch head comes first. This assumes at
                      // least one head; an empty list makes get(0) throw
                      // IndexOutOfBoundsException.
                      return Collections.singleton(
                          new FastForward(
                              outer.conditions,
                              outer.flatteningInstructions,
                              selectionsMetadata,
                              branchHeads.get(0),
                              outer.delegate,
                              outer.transactionPublishingScheduler,
                              completer));
                    })
                .andThen()

                // Catch up on the different branches by diffing the ends of the branches recorded
                // at the start of the process
                // against the previous ones, one by one in the case of more than one.
                .runWhile(
                    new ICompleterChain.ICompleterActionLoop() {
                      // Walks consecutive head pairs. Example: heads with epochs 5, 8, 12 are
                      // caught up as fast forward to 5, then delta 5→8, then 8→12. After the last
                      // head, no completers are returned.
                      private int branchHeadIdx = 0;

                      @Override
                      public Collection<CountedCompleter<?>> runIteration(
                          CancellableCountedCompleterWithChildren<?> completer) {
                        if (this.branchHeadIdx < branchHeads.size() - 1) {
                          final IInternalDatastoreSchemaVersion fromVersion =
                              branchHeads.get(this.branchHeadIdx);
                          final IInternalDatastoreSchemaVersion toVersion =
                              branchHeads.get(++this.branchHeadIdx);
                          // Each delta is applied on the branch of the target version.
                          return outer.getDeltaQueryCompleters(
                              fromVersion, toVersion, toVersion.getEpoch().getBranch(), completer);
                        } else {
                          return Collections.emptyList();
                        }
                      }
                    })

                // Finally build the process.
                .buildChain();

        // The extra pending count stops this completer from completing when computeSafely returns.
        // It completes only when the chain, whose parent it is, finishes.
        addToPendingCount(1);
        catchUpProcess.compute();
      }

      @Override
      protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
        // Deactivate self as a listener
        deactivate();
        super.onRegularCompletion(caller);
      }

      // If the delegate treats the failure as fatal (non-null), further calls are blocked.
      // Otherwise the listener still switches to forwarding.
      @Override
      public boolean onExceptionalCompletion(
          final Throwable ex, final CountedCompleter<?> caller) {
        if (CatchUpListenerMultiBranch.this.delegate.onSelfFailure(ex) != null) {
          deactivateOnFailure(ex);
        } else {
          deactivate();
        }
        return super.onExceptionalCompletion(ex, caller);
      }
    };
  }

  @Override
  public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
    // Events that arrive before the catch up ends are dropped, not queued. This is why the class
    // is not strictly linearizable.
    if (isForwarding()) {
      this.delegate.transactionStarted(epoch, transactionInformation);
    }
  }

  @Override
  public void transactionRolledBack() {
    if (isForwarding()) {
      this.delegate.transactionRolledBack();
    }
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    if (isForwarding()) {
      this.delegate.transactionCommitted(epoch);
    }
  }

  @Override
  public void recordsAddedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    if (isForwarding()) {
      this.delegate.recordsAddedAsync(selectionId, partitionId, records, parent);
    }
  }

  @Override
  public void recordsDeletedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    if (isForwarding()) {
      this.delegate.recordsDeletedAsync(selectionId, partitionId, records, parent);
    }
  }

  @Override
  public void recordsUpdatedAsync(
      int selectionId,
      int partitionId,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues,
      CountedCompleter<?> parent) {
    if (isForwarding()) {
      this.delegate.recordsUpdatedAsync(
          selectionId, partitionId, oldValues, newValues, parent);
    }
  }

  @Override
  public void partitionDroppedAsync(
      int selectionId,
      int partitionId,
      List<int[]> valuesByField,
      IRecordBlock<? extends IRecordReader> records,
      CountedCompleter<?> parent) {
    if (isForwarding()) {
      this.delegate.partitionDroppedAsync(selectionId, partitionId, valuesByField, records, parent);
    }
  }
}
