package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.ICatchUpListenerSingleBranch;
import com.ixdaro.database.datastore.private_.selection.ISelectionMetadata;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CatchUpListenerSingleBranch extends ACatchUpListener
    implements ICatchUpListenerSingleBranch {
  private static final Logger LOGGER = Logger.getLogger(ACatchUpListener.class.getName());

  /**
   * The default catch-up budget is three minutes, stored in seconds (180).
   */
  public static final long DEFAULT_CATCH_UP_MAX_TIME = Duration.ofMinutes(3).getSeconds();

  /** Time supplier. */
  protected final ITimeSupplier timeSupplier;

  /** The branch handled by this listener. */
  protected final String branch;

  /** The maximum time in seconds this listener is allowed to use to catch up with the most recent epoch. */
  protected final Duration catchUpMaxTime;
  /** Most recent epoch. */
  protected volatile IEpoch mostRecentEpoch = null;
  /** Last epoch forwarded to the {@link #delegate}. */
  protected volatile IEpoch lastUpdatedEpoch = null;
  /** Target epoch for the fast forward. Fast-forwards from {@link #lastUpdatedEpoch} to {@link #currentTargetEpoch}. */
  protected volatile IEpoch currentTargetEpoch = null;
  /** A boolean indicating if the {@link #fastForwardProcess fast forward} has been completed. */
  protected volatile boolean fastForwardFinished = false;
  /**
   * The number of nested calls to the {@link #transactionStarted} method. This listener must resume
   * transmitting updates when this count gets to 0.
   */
  private AtomicInteger currentTransactionCount;
  /**
   * A boolean that reflects whether a delta query is currently running for this column. Access to
   * this field must be guarded by {@link #deltaQueryLock}.
   */
  protected volatile boolean performingDeltaQuery = false;
  /** The time in milliseconds when the fast forward finished, or {@code -1}. */
  protected long ffFinishedTime = -1L;

  /**
   * This lock is taken in transactionStarted to update the {@link #currentTransactionCount}
   * property. It is also taken when we want to make sure no new transaction is being opened.
   */
  protected final Lock transactionCanStart = new ReentrantLock();

  /** Lock ensuring:
   * 1) only one delta query is running at any given time;
   * 2) the handling of the result of the delta query is exclusive to the handling of the update of
   * {@link #mostRecentEpoch} in {@link #transactionCommitted}. */
  protected final Object deltaQueryLock = new Object();
  protected final Object disableLock = new Object();
  protected final ReadWriteLock failingLock = new ReentrantReadWriteLock();

  protected CancellableCountedCompleter<?> fastForwardProcess;
  /** Selections to disable once the catch up is finished. */
  protected final Set<Integer> disabledSelections = new HashSet<>();
  protected final ITransactionManager transactionManager;

  /**
   * Constructor.
   *
   * @param delegate The {@link IAsyncCompositeSelectionListener} to send result to.
   * @param mvDatastoreSchema The current version of the MultiVersionDatastoreSchema
   * @param branch The branch of the epochs handled by this listener.
   * @param flatteningInstructions The list describing which concrete selections should be flattened
   *     to optimize speed.
   * @param selectionsMetadata The list of {@link ISelectionMetadata selections} this listener
   *     listens to.
   * @param inTransaction Whether this listener is in a transaction when initialized. Generally not
   *     the case unless there is another type of catch up listener.
   * @param onUpdateFinished An operation to execute when the update of the column is
   *     fast-forwarded.
   * @param transactionManager transaction manager
   * @param timeSupplier time supplier
   */
  public CatchUpListenerSingleBranch(
      final IAsyncCompositeSelectionListener delegate,
      final IMultiVersionDatastoreSchema mvDatastoreSchema,
      final String branch,
      final Map<Integer, int[]> flatteningInstructions,
      final List<ISelectionMetadata> selectionsMetadata,
      final boolean inTransaction,
      final Consumer<Exception> onUpdateFinished,
      final ITransactionManager transactionManager,
      final ITimeSupplier timeSupplier) {
    super(
        delegate,
        mvDatastoreSchema,
        flatteningInstructions,
        selectionsMetadata,
        onUpdateFinished);

    this.branch = branch;
    // A listener created inside a transaction starts with a count of 1. That count must later be
    // released by notifyWasNotInTransaction or by a commit or rollback, or the listener never
    // deactivates.
    this.currentTransactionCount = inTransaction ? new AtomicInteger(1) : new AtomicInteger(0);

    this.timeSupplier = timeSupplier;
    // The property is read in seconds. A negative value turns the time limit off, because
    // isCatchUpMaxTimeExceeded skips the check when catchUpMaxTime is negative.
    this.catchUpMaxTime =
        Duration.ofSeconds(
            PropertyRegistry.getLong(
                IxdaRoProperty.CATCH_UP_MAX_TIME_PROPERTY, DEFAULT_CATCH_UP_MAX_TIME));

    this.transactionManager = transactionManager;
  }

  @Override
  public boolean isShadowAware() {
    return false;
  }

  @Override
  public IAsyncCompositeSelectionListener getFastForwardQueryListener(IEpoch fastForwardEpoch) {
    // The target is set before the returned listener is used. registerNewCommittedDatastoreVersion
    // compares against it, so the fast-forward epoch is not unmarked while it is still being
    // reached.
    this.currentTargetEpoch = fastForwardEpoch;
    assert !fastForwardEpoch.isShadow();
    return new DelegateCompositeSelectionListener(delegate) {

      @Override
      public void transactionCommitted(final IEpoch epoch) {
        super.transactionCommitted(epoch);
        assert epoch.getId() == fastForwardEpoch.getId();
        onFastForwardFinished(epoch);
      }

      @Override
      public Exception onSelfFailure(
          final Throwable error) {
        final Exception decision = super.onSelfFailure(error);

        // A null decision means the delegate absorbed the error, so the fast forward is treated as
        // committed at its target epoch. Otherwise the target epoch is unmarked only by the call
        // that actually moved the listener to blocking.
        if (decision == null) {
          transactionCommitted(fastForwardEpoch);
        } else if (CatchUpListenerSingleBranch.this.interrupt()) {
          LOGGER.fine(
              () ->
                  this
                      + " was interrupted because of an internal error while fast-forwarding.");
          unmarkEpoch(fastForwardEpoch);
        }

        // The failure is reported to onUpdateFinished only when the delegate did not absorb it.
        if (decision != null) {
          onFastForwardFailure(error);
        }
        return decision;
      }
    };
  }

  @Override
  public void setFastForwardProcess(final CancellableCountedCompleter<?> fastForwardProcess) {
    this.fastForwardProcess = fastForwardProcess;
  }

  @Override
  public void setNoFastForwardProcess(IEpoch epoch) {
    onFastForwardFinished(epoch);
  }

  @Override
  public void stop() {
    // The listener is moved to blocking before the process is cancelled. The field is read once
    // into a local because onFastForwardFinished can set it to null concurrently.
    if (interrupt()) {
      LOGGER.fine(() -> CatchUpListenerSingleBranch.this + " was stopped.");
    }
    final CancellableCountedCompleter<?> fastForwardProcessToCancel = this.fastForwardProcess;
    if (fastForwardProcessToCancel != null) {
      fastForwardProcessToCancel.cancel(true);
    }
  }

  /**
   * Returns {@code true} if this listener is currently in a transaction.
   *
   * <p>This can happen while the fast forward query is running for instance and implies that the
   * listener will not let {@linkplain #isForwarding() updates} pass through.
   */
  private boolean isInTransaction() {
    return this.currentTransactionCount.get() > 0;
  }

  private void enterTransaction() {
    this.currentTransactionCount.incrementAndGet();
  }

  private void leaveTransaction() {
    final int result = this.currentTransactionCount.decrementAndGet();
    // A negative count means more leaves than enters. It is only logged, never corrected.
    if (result < 0) {
      LOGGER.log(Level.SEVERE, () -> "The transaction count is negative in "
          + getClass().getName()
          + ", the listener and the whole application are in an inconsistent state.");
    }
  }

  /**
   * Selections disabled during the fast forward are flushed to the delegate before any delta is
   * sent. lastUpdatedEpoch is set before performingDeltaQuery is claimed, so the runner always
   * finds a non-null start epoch.
   */
  protected void onFastForwardFinished(final IEpoch epochCommittedByFastForward) {
    LOGGER.fine(() -> "Fast forward finished for listener " + this.delegate);
    if (!this.disabledSelections.isEmpty()) {
      doDisable();
    }
    this.lastUpdatedEpoch = epochCommittedByFastForward;
    boolean runDeltaQuery = false;
    // The flag and performingDeltaQuery are changed under deltaQueryLock. This way
    // transactionCommitted, which re-checks under the same lock, cannot start a second runner.
    synchronized (this.deltaQueryLock) {
      this.fastForwardFinished = true;
      this.fastForwardProcess = null;
      // This is the start of the catch-up time budget checked by isCatchUpMaxTimeExceeded.
      this.ffFinishedTime = this.timeSupplier.currentTimeMillis();
      assert !this.performingDeltaQuery;
      if (this.mostRecentEpoch != null) {
        // if there is a most recent epoch we can immediately run it
        runDeltaQuery = true;
        this.performingDeltaQuery = true;
      } else {
        // only tries to deactivate if the fast forward ends (or hasn't started at all but was
        // marked as finished. If it started the selections are all disabled and will be fast
        // forwarded.). If we can deactivate all its different "deltaQueryRunner" called from each of its
        // transactionCommitted will quickly complete
        tryToDeactivate();
      }
    }
    if (runDeltaQuery) {
      // The runner is started outside deltaQueryLock with no parent. compute only builds the chain
      // and forks or submits it.
      new DeltaQueryRunner(null).compute();
    }
  }

  protected void onFastForwardFailure(
      final Throwable exception) {
    this.onUpdateFinished.accept(
        new IxdaRoRuntimeException(
            "Failed to do initial catch up for listener.",
            exception));
  }

  /**
   * This undoes the initial count of 1 given when inTransaction was true. If transactionCanStart
   * is busy, this call waits for it.
   */
  protected void notifyWasNotInTransaction() {
    this.transactionCanStart.lock();
    try {
      assert this.mostRecentEpoch == null;
      leaveTransaction();
      if (this.fastForwardFinished) {
        // This can only happen if the column has finished fast-forwarding. If the listener was
        // still fast-forwarding, no update will come and this call will effectively do nothing.
        tryToDeactivate();
      }
    } finally {
      this.transactionCanStart.unlock();
    }
  }

  @Override
  public void transactionStarted(
        final IEpoch epoch, final ITransactionInformation info) {

    // Only non-shadow transactions on this listener's branch are counted. Shadow commits therefore
    // do not decrement the count either.
    if (info.getBranch().equals(this.branch) && !info.isShadow()) {
      if (isCatchingUp()) {
        // The increment is done under transactionCanStart, the lock tryToDeactivate holds while
        // checking the count. A switch to forwarding therefore cannot slip between the check and
        // this increment.
        this.transactionCanStart.lock();
        try {
          if (isCatchingUp()) {
            enterTransaction();
            LOGGER.fine(() -> CatchUpListenerSingleBranch.this + " notified of a new transaction for "
                + (null != epoch ? "epoch " + epoch.getId() : "branch " + info.getBranch()));
          }
        } finally {
          this.transactionCanStart.unlock();
        }
      }
      if (isForwarding()) {
        enterTransaction();
        this.delegate.transactionStarted(epoch, info);
      }
    }
  }

  @Override
  public void transactionRolledBack() {
    // A rollback with no open counted transaction is ignored.
    if (isInTransaction()) {
      if (isForwarding()) {
        leaveTransaction();
        this.delegate.transactionRolledBack();
      } else {
        // We do nothing in a catching up column
        // The most recent epoch is not marked yet.
        // Calling delegate.transactionRollbacked here would be wrong since the committed
        // transactions calls may follow it.
        leaveTransaction();
        if (this.fastForwardFinished) {
          // This can only happen if the column has finished fast-forwarding. If the listener was
          // still fast-forwarding, no update will come and this call will effectively do nothing.
          tryToDeactivate();
        }
      }
    }
  }

  @Override
  public void transactionCommitted(final IEpoch epoch) {
    // A commit is dropped if no counted transaction is open or the epoch is on another branch. It
    // is also dropped if the read lock is unavailable, which happens while interrupt holds the
    // write lock to switch to blocking.
    if (isInTransaction()
      // No deactivation allowed until the notification is done.
      && this.branch.equals(epoch.getBranch()) && this.failingLock.readLock().tryLock()) {
      try {
        if (isCatchingUp()) {
          if (!epoch.isShadow()) {
            final IEpoch mostRecentEpoch = this.mostRecentEpoch;
            // Committed epoch ids must increase strictly on this branch.
            assert mostRecentEpoch == null || mostRecentEpoch.getId() < epoch.getId();
            // The new epoch is registered before the count is decremented. If the order were
            // reversed, tryToDeactivate could see a count of 0 with mostRecentEpoch still equal to
            // lastUpdatedEpoch, and deactivate without this epoch.
            registerNewCommittedDatastoreVersion(epoch);
            leaveTransaction();
            // The unlocked check avoids taking the lock in the common case. The re-check under
            // deltaQueryLock guarantees that only one runner claims performingDeltaQuery.
            if (this.fastForwardFinished && !this.performingDeltaQuery) {
              // only check if we can deactivate if no delta query is running. We always
              // update the most recent epoch, the delta query will see it. if the delta query
              // commits, we will enter a transactionStarted and thus perform delta query again
              boolean runDeltaQuery = false;
              synchronized (this.deltaQueryLock) {
                if (!this.performingDeltaQuery) {
                  this.performingDeltaQuery = true;
                  runDeltaQuery = true;
                }
              }
              if (runDeltaQuery) {
                new DeltaQueryRunner(null).compute();
              }
            }
          }
        } else if (isForwarding()) {
          // Only forward updates if the column is in the forwarding state
          // We do not update the most recent version (unnecessary)
          // We also do not increment the lastProcessedVersion fields.
          this.delegate.transactionCommitted(epoch);
          leaveTransaction();
        }
      } finally {
        this.failingLock.readLock().unlock();
      }
    }
  }

  /**
   * Registers a new datastore version as the most recent one.
   *
   * @param mostRecentEpochNew the new most recent epoch
   */
  protected void registerNewCommittedDatastoreVersion(final IEpoch mostRecentEpochNew) {
    // Each epoch held as mostRecentEpoch is marked in the version history. The previous one is
    // unmarked only if its id is above the current target. For example, with target 5, an old most
    // recent of 5 stays marked because the delta query still uses it, while an old most recent of
    // 6 is unmarked. A null target counts as 0.
    synchronized (this.deltaQueryLock) {
      final IEpoch mostRecentEpochOld = this.mostRecentEpoch;
      LOGGER.fine(
          () ->
              CatchUpListenerSingleBranch.this + " updated the most recent version from "
                  + (mostRecentEpochOld == null ? -1L : mostRecentEpochOld.getId()) + " to "
                  + mostRecentEpochNew.getId()
      );
      this.mostRecentEpoch = mostRecentEpochNew;
      markEpoch(mostRecentEpochNew);
      // Unmark older epoch if any
      if (mostRecentEpochOld != null) {
        final long mostRecentVersionEpochIdOld = mostRecentEpochOld.getId();
        final IEpoch currentTargetVersion = this.currentTargetEpoch;
        final long currentTargetVersionEpochId = currentTargetVersion == null ? 0 :
            currentTargetVersion.getId();
        // Note : even if the catching up listener is deactivated between these 2 conditions,
        // mostRecentVersionEpochIdOld cannot be less than currentTargetVersionEpochId at any time
        // so it wouldn't have happen.
        if (mostRecentVersionEpochIdOld > currentTargetVersionEpochId) {
          unmarkEpoch(mostRecentEpochOld);
        }
      }
    }
  }

  /**
   * Deactivation requires that no newer epoch is pending (mostRecentEpoch null or equal to
   * lastUpdatedEpoch) and that no counted transaction is open. transactionCanStart is held so that
   * transactionStarted cannot increment the count between this check and setForwarding. If
   * interrupt holds the write lock, nothing is done. deactivate runs after all locks are released.
   */
  protected boolean tryToDeactivate() {
    // this function is actually the only one which can reach the catching up state
    // it is protected and only called in this file so it should still be safe if the deactivation
    // is not done with the write lock if it stays in this class
    // However be make deactivation indivisible with transactionStarted by guarding them with the
    // transactionLock so it should be fine even if an update is forwarded while downgrading
    boolean deactivate = false;
    if (isCatchingUp()) {
      // transactionCommittedCheck should be sufficient to ensure that the column is not catching up
      // but it leaves it in a bad state
      if (this.failingLock.readLock().tryLock()) {
        try {
          if (isCatchingUp()) {
            // lastUpdatedEpoch is set by onFastForwardFinished before any path reaches here while
            // catching up.
            assert this.lastUpdatedEpoch != null;
            this.transactionCanStart.lock();
            try {
              if ((this.mostRecentEpoch == null
                  || this.mostRecentEpoch.getId()
                  == this.lastUpdatedEpoch.getId())
                  && !isInTransaction()) {
                deactivate = true;
                // finish deactivation, set catchUpListener into forwarding state.
                setForwarding();
              }
            } finally {
              this.transactionCanStart.unlock();
            }
          }
        } finally {
          this.failingLock.readLock().unlock();
        }
      }
      if (deactivate) {
        deactivate();
      }
    }
    return deactivate;
  }

  /**
   * Deactivates the catch-up listener. No more calls to this method will have an effect.
   */
  protected void deactivate() {
    // A null passed to onUpdateFinished signals success; onFastForwardFailure passes an exception
    // instead. Only lastUpdatedEpoch is unmarked here, because tryToDeactivate only proceeds when
    // mostRecentEpoch is null or has the same id.
    if (!this.disabledSelections.isEmpty()) {
      doDisable();
    }
    this.onUpdateFinished.accept(null);
    unmarkEpoch(this.lastUpdatedEpoch);
    this.lastUpdatedEpoch = null;
    this.currentTargetEpoch = null;
    this.mostRecentEpoch = null;
    LOGGER.fine(() -> CatchUpListenerSingleBranch.this + " was deactivated.");
  }

  /**
   * Interrupts the catch up process, if any, and put this listener in a failing state.
   *
   * @return {@code true} if this call deactivated the listener directly.
   *     {@code false} otherwise, e.g. in the case:
   *     <ul>
   *       <li>its catch up was already finished and directly deactivated,</li>
   *       <li>this call did not manage to deactivate the listener right away.</li>
   *     </ul>
   */
  protected boolean interrupt() {
    // The write lock excludes commits, delta-query completions and tryToDeactivate, which all hold
    // the read lock while acting. Only the call that actually switches to blocking unmarks and
    // clears the epochs, so they are unmarked at most once. It returns false if the listener was
    // already forwarding or blocking.
    boolean deactivatedByUs = false;
    if (isCatchingUp()) {
      this.failingLock.writeLock().lock();
      try {
        if (isCatchingUp()) {
          setBlocking();
          deactivatedByUs = true;
        }
      } finally {
        this.failingLock.writeLock().unlock();
      }
    }

    if (deactivatedByUs) {
      if (this.lastUpdatedEpoch != null) {
        unmarkEpoch(this.lastUpdatedEpoch);
      }
      if (this.mostRecentEpoch != null) {
        unmarkEpoch(this.mostRecentEpoch);
      }
      this.lastUpdatedEpoch = null;
      this.currentTargetEpoch = null;
      this.mostRecentEpoch = null;
    }
    // Note at this point there can still be delta query steps running but it is guaranteed that
    // since we set this listener in a failing state and they are checking for this condition
    // before commit their processed results nothing is going to be sent to the delegate if the
    // global failing lock prevails.
    // It is however still possible for the delta query to release the _read_ lock before
    // the reset (or before the failing state) but they cannot run forward branches, so it is fine.
    return deactivatedByUs;
  }

  /**
   * Unmarks the epochs.
   * if aborted : sets versions to catch up to the last one successfully processed, notifies
   * if successful : sets the last processed epoch and notifies the delegate.
   * in both cases, unmarks the epoch corresponding to the stopping version if a catch up process
   * was done from a fork.
   *
   * @param lastUpdatedEpoch last epoch the columns have been updated to
   * @param currentTargetEpoch epoch the columns had to be updated to
   * @param regularCompletion if the forwarding ended with success or with an error
   */
  protected void onDeltaQueryCompletion(
      final IEpoch lastUpdatedEpoch,
      final IEpoch currentTargetEpoch,
      final boolean regularCompletion) {
    // If the read lock is unavailable, the listener is being interrupted and its state is left
    // alone. An irregular completion still sends the rollback below.
    if (this.failingLock.readLock().tryLock()) {
      try {
        if (isNotCatchingUp()) {
          LOGGER.finer(
              () ->
                  CatchUpListenerSingleBranch.this
                      + " will stop because of an unexpected deactivation.");
        } else {
          LOGGER.finer(
              () ->
                  CatchUpListenerSingleBranch.this
                      + " "
                      + (regularCompletion ? "completed" : "aborted")
                      + " a DeltaQuery from epoch "
                      + lastUpdatedEpoch.getId()
                      + " to epoch "
                      + currentTargetEpoch.getId());
          // Epoch id 0 is never unmarked here.
          if (lastUpdatedEpoch.getId() > 0) {
            unmarkEpoch(lastUpdatedEpoch);
          }
          this.lastUpdatedEpoch = currentTargetEpoch;
          // The delegate receives a commit only on regular completion. Otherwise it receives a
          // rollback, which marks the end of its update processing.
          if (regularCompletion) {
            this.delegate.transactionCommitted(currentTargetEpoch);
          }
          if (!this.disabledSelections.isEmpty()) {
            doDisable();
          }
        }
      } finally {
        this.failingLock.readLock().unlock();
      }
    }
    if (!regularCompletion) {
      // we still notify the delegate, transactionRollbacked will mark the update processing has ended
      this.delegate.transactionRolledBack();
    }
  }

  @Override
  protected void onDeltaQueryRegularCompletion(
      final IInternalDatastoreSchemaVersion lastUpdatedVersion,
      final IInternalDatastoreSchemaVersion currentTargetVersion) {
    onDeltaQueryCompletion(lastUpdatedVersion.getEpoch(), currentTargetVersion.getEpoch(), true);
  }

  @Override
  protected void onDeltaQueryExceptionalCompletion() {
    onDeltaQueryCompletion(this.lastUpdatedEpoch, this.currentTargetEpoch, false);
  }

  /**
   * Calls {@code recordsAddedAsync} on the {@link #delegate} if the column is not catching up.
   */
  @Override
  public void recordsAddedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent) {
    // During catch-up, record changes are not forwarded, because they reach the delegate through
    // the delta query instead. Outside an open counted transaction they are dropped as well.
    if (isForwarding() && isInTransaction()) {
      this.delegate.recordsAddedAsync(selectionId, partitionId, records, parent);
    }
  }

  /**
   * Calls {@code recordsDeletedAsync} on the {@link #delegate} if the column is not catching up.
   */
  @Override
  public void recordsDeletedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent) {
    if (isForwarding() && isInTransaction()) {
      this.delegate.recordsDeletedAsync(selectionId, partitionId, records, parent);
    }
  }

  /**
   * Calls {@code recordsUpdatedAsync} on the {@link #delegate} if the column is not catching up.
   */
  @Override
  public void recordsUpdatedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues,
      final CountedCompleter<?> parent) {
    if (isForwarding() && isInTransaction()) {
      this.delegate.recordsUpdatedAsync(selectionId, partitionId, oldValues, newValues, parent);
    }
  }

  /**
   * Calls {@code partitionDroppedAsync} on the {@link #delegate} if the column is not catching up.
   */
  @Override
  public void partitionDroppedAsync(
      final int selectionId,
      final int partitionId,
      final List<int[]> valuesByField,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent) {
    if (isForwarding() && isInTransaction()) {
      this.delegate.partitionDroppedAsync(selectionId, partitionId, valuesByField, records, parent);
    }
  }

  @Override
  public void disabled(int selectionId) {
    // While catching up, only selections this listener tracks are queued, and they are applied
    // later by doDisable. In the blocking state the notification is dropped.
    if (isCatchingUp()) {
      if (this.selectionIdToStoreId.containsKey(selectionId)) {
        LOGGER.finer(
            () ->
                CatchUpListenerSingleBranch.this
                    + " notified that selection "
                    + selectionId
                    + " was disabled.");
        synchronized (this.disableLock) {
          this.disabledSelections.add(selectionId);
        }
      }
    } else if (isForwarding()) {
      this.delegate.disabled(selectionId);
    }
  }

  /**
   * Marks the epoch in response to a new transaction.
   *
   * @param epoch the epoch to mark
   */
  private void markEpoch(final IEpoch epoch) {
    this.mvDatastoreSchema.getVersionHistory().markEpoch(epoch.getId());
  }

  /**
   * Unmarks the epoch once it becomes useless, such as after its deletion or once it has been
   * processed.
   *
   * @param epoch the epoch to unmark
   */
  private void unmarkEpoch(final IEpoch epoch) {
    this.mvDatastoreSchema.getVersionHistory().unmarkEpoch(epoch.getId());
  }

  /**
   * The set is copied and cleared under disableLock, and the delegate is called outside the lock.
   * Selections disabled concurrently are handled by the next call.
   */
  protected void doDisable() {
    final HashSet<Integer> disabledSelectionsCopy;
    synchronized (this.disableLock) {
      disabledSelectionsCopy = new HashSet<>(this.disabledSelections);
      // We remove the disabled selection stores from the map
      for (final int selectionId : this.disabledSelections) {
        this.selectionIdToStoreId.remove(Integer.valueOf(selectionId));
      }
      this.disabledSelections.clear();
    }
    for (final int selectionId : disabledSelectionsCopy) {
      this.delegate.disabled(selectionId);
      LOGGER.log(Level.FINE, this + " disabled selection " + selectionId);
    }
  }

  @Override
  public Exception onSelfFailure(Throwable error) {
    // We don't call the delegate context has we are treating it right now
    if (isCatchingUp() && interrupt()) {
      LOGGER.fine(
          () ->
              CatchUpListenerSingleBranch.this
                  + " was deactivated because of an internal error.");
      return null;
    } else {
      return this.delegate.onSelfFailure(error);
    }
  }

  @Override
  public String toString() {
    final IEpoch lastUpdatedVersion = this.lastUpdatedEpoch;
    final IEpoch currentTargetVersion = this.currentTargetEpoch;
    final IEpoch mostRecentVersion = this.mostRecentEpoch;
    return "CatchUpListenerSingleBranch [delegate = "
        + this.delegate
        + ", lastUpdatedEpochId = "
        + (lastUpdatedVersion == null ? -1l : lastUpdatedVersion.getId())
        + ", currentTargetVersion epoch = "
        + (currentTargetVersion == null ? -1l : currentTargetVersion.getId())
        + ", mostRecentVersion = "
        + (mostRecentVersion == null  ? -1l : mostRecentVersion.getId())
        + ", onFastForwardFinished = "
        + this.fastForwardFinished
        + ", selectionsMetadata = "
        + this.selectionsMetadata
        + ", currentTransactionCount = "
        + this.currentTransactionCount
        + "]";
  }

  /**
   * Runs, in a {@link ForkJoinTask} pool, a chain of operations forwarding the difference between {@link #lastUpdatedEpoch} and {@link #mostRecentEpoch} to {@link #delegate}.
   */
  protected class DeltaQueryRunner extends CancellableCountedCompleter<Void> {

    protected final transient CatchUpListenerSingleBranch catchUpListener = CatchUpListenerSingleBranch.this;

    /**
     * Initializes the recursive action with the given parent task.
     *
     * @param completer the parent of this task, or {@code null} if there is none
     */
    protected DeltaQueryRunner(final CountedCompleter<?> completer) {
      super(completer);
    }

    @Override
    public void computeSafely() {
      // This is set when the time budget runs out; the final step then runs the last delta query
      // through the transaction manager.
      final AtomicBoolean lastResort = new AtomicBoolean(false);
      final CountedCompleter<?> deltaQueryProcess =
          CompleterChain.from(this)
              .runWhile((parent) -> {
                if (breakChain()) {
                  return Collections.emptyList();
                }
                if (isCatchUpMaxTimeExceeded()) {
                  lastResort.set(true);
                  return Collections.emptyList();
                }
                return getDeltaQueryCompleters(parent);
              })
              .andThen()
              .execute((parent) ->
                  Collections.singleton(new CancellableCountedCompleter<Void>(parent) {
                    @Override
                    protected void computeSafely() {
                      final CatchUpListenerSingleBranch kUp = CatchUpListenerSingleBranch.this;
                      if (lastResort.get()) {
                        lastResort();
                      }
                      if (kUp.isForwarding()) {
                        LOGGER.fine(
                            () ->
                                kUp
                                    + " successfully forwarded all updates to the listener "
                                    + kUp.delegate);
                      }
                    }
                  }))
              .buildChain();

      // Submit the whole process later.
      addToPendingCount(1);
      // Inside a fork-join worker the chain is forked. Otherwise it is submitted to the common
      // pool.
      if (ForkJoinTask.inForkJoinPool()) {
        deltaQueryProcess.fork();
      } else {
        (VallarelPools.commonPool()).submit(deltaQueryProcess);
      }
    }

    protected boolean breakChain() {
      // Check the state of the lastupdatedVersion and mostRecentVersion to see if we can finish recursivity
      // of these deactivate if we can deactivate, if we can't check if it's still in fastForward
      // --> Two reasons for this :
      // => we can't break because we just reset it (so there should be something to read later)
      // => we can't break while fastForwarding because it can have commit without calling transactionStarted
      IEpoch lastUpdatedVersion = null;
      IEpoch mostRecentVersion = null;

      // If the read lock is unavailable, interrupt holds the write lock. Both epochs then stay
      // null and the chain stops.
      if (this.catchUpListener.failingLock.readLock().tryLock()) {
        try {
          lastUpdatedVersion = this.catchUpListener.lastUpdatedEpoch;
          mostRecentVersion = this.catchUpListener.mostRecentEpoch;
        } finally {
          this.catchUpListener.failingLock.readLock().unlock();
        }
      }
      if (lastUpdatedVersion == null || mostRecentVersion == null) {
        assert isBlocking();
        return true;
      } else {
        synchronized (this.catchUpListener.deltaQueryLock) {
          // When the epochs match, the chain stops and releases performingDeltaQuery in three
          // cases: the listener deactivated, a new counted transaction is open (its commit will
          // start a fresh runner), or it is no longer catching up. Otherwise another round runs.
          if (lastUpdatedVersion.getId() == mostRecentVersion.getId()) {
            // Update lastUpdatedVersion and mostRecentVersion.
            // catchUpListener is no longer catching up if :
            // - if it was not fast forwarded finished, it's (might be due to another phase lock)
            // fastForward finished, so another delta could be triggered
            // - another transaction was started and is waiting at the delta query lock.
            if (tryToDeactivate() || this.catchUpListener.isInTransaction()
                || isNotCatchingUp()) {
              this.catchUpListener.performingDeltaQuery = false;
              return true;
            }
            // else: no noticed change in epochs but catchUpListener is still in fastforward.
            // It's probably a phaseLock issue with transactionStarted not performed yet. (mostRecentVersion not up to date)
            // We should run a deltaQuery anyway in case the phaseLock is not done.
          }
        }
      }
      return false;
    }

    protected boolean isCatchUpMaxTimeExceeded() {
      // Example: with the fast forward finished at 10,000 ms and the time now at 190,000 ms, 180 s
      // have elapsed. That is not less than the default 180 s, so the limit is exceeded.
      if (!this.catchUpListener.catchUpMaxTime.isNegative()) {
        final Duration timeSinceFastForwardEnded = Duration.ofMillis(
            this.catchUpListener.timeSupplier.currentTimeMillis() - this.catchUpListener.ffFinishedTime);
        if (timeSinceFastForwardEnded
            .compareTo(this.catchUpListener.catchUpMaxTime) >= 0) {
          LOGGER.fine(
              () ->
                  this.catchUpListener
                      + " could not catch up with the most recent version in "
                      + timeSinceFastForwardEnded.toString().substring(2).toLowerCase()
                      + " (max allowed time: "
                      + this.catchUpListener.catchUpMaxTime.getSeconds()
                      + "s). Will now perform a last delta query in a maintenance operation.");
          return true;
        }
      }
      return false;
    }

    protected Collection<CountedCompleter<?>> getDeltaQueryCompleters(final CountedCompleter<?> parent) {
      IEpoch lastUpdatedEpoch;
      IEpoch currentTargetEpoch;
      if (this.catchUpListener.failingLock.readLock().tryLock()) {
        try {
          lastUpdatedEpoch = this.catchUpListener.lastUpdatedEpoch;
          // The target is advanced to the most recent epoch under the read lock.
          // registerNewCommittedDatastoreVersion then treats it as the target and keeps it marked.
          this.catchUpListener.currentTargetEpoch = this.catchUpListener.mostRecentEpoch;
          currentTargetEpoch = this.catchUpListener.currentTargetEpoch;
        } finally {
          this.catchUpListener.failingLock.readLock().unlock();
        }
      } else {
        assert isBlocking();
        return Collections.emptyList();
      }
      // The delta query requires a start epoch strictly older than the target.
      assert lastUpdatedEpoch.getId() < currentTargetEpoch.getId();
      return this.catchUpListener.getDeltaQueryCompleters(
          getSchemaVersion(lastUpdatedEpoch), getSchemaVersion(currentTargetEpoch), this.catchUpListener.branch, parent);
    }

    protected void lastResort() {
     // The final delta query runs inside a maintenance operation of the transaction manager, with
     // its completers invoked directly on that thread and no parent. Deactivation is attempted
     // straight after.
     this.catchUpListener.transactionManager.performMaintenanceOperation(() -> {
        IEpoch lastUpdatedEpoch = null, currentTargetEpoch = null;
        if (this.catchUpListener.failingLock.readLock().tryLock()) {
          try {
            lastUpdatedEpoch = this.catchUpListener.lastUpdatedEpoch;
            this.catchUpListener.currentTargetEpoch = this.catchUpListener.mostRecentEpoch;
            currentTargetEpoch = this.catchUpListener.currentTargetEpoch;
          } finally {
            this.catchUpListener.failingLock.readLock().unlock();
          }
        }
        // Null epochs mean the read lock could not be taken because the listener was being
        // interrupted, so no query is run.
        if (lastUpdatedEpoch != null && currentTargetEpoch != null) {
          assert lastUpdatedEpoch.getId() < currentTargetEpoch.getId();
          final Collection<CountedCompleter<?>> operations = this.catchUpListener.getDeltaQueryCompleters(
              getSchemaVersion(lastUpdatedEpoch),
              getSchemaVersion(currentTargetEpoch),
              this.catchUpListener.branch, null);
          // We do the delta query in the maintenance thread
          ConcurrencyUtils.safeInvokeAll(operations);
          tryToDeactivate();
        }
      });
     // performingDeltaQuery is cleared after the call to performMaintenanceOperation has returned.
     this.catchUpListener.performingDeltaQuery = false;
    }

    @Override
    public boolean onExceptionalCompletion(
          final Throwable ex,
          final CountedCompleter<?> caller) {
      final CatchUpListenerSingleBranch kUp = CatchUpListenerSingleBranch.this;
      try {
        // The delegate decides. A null decision starts a fresh runner from the current epochs;
        // otherwise the listener is interrupted.
        final Exception decision = kUp.delegate.onSelfFailure(ex);
        if (decision == null) {
          // We redo a delta query
          new DeltaQueryRunner(null).compute();
        } else if (CatchUpListenerSingleBranch.this.interrupt()) {
          LOGGER.fine(
              () ->
                  this
                      + " was deactivated because of an internal failure while"
                      + " running a delta query.");
        }
      } catch (final Throwable t) {
        LOGGER.log(Level.FINE,
            "Suppressed an exception encountered while treating a failing delta query:", t);
        // Any error raised while handling the failure is attached to the original exception, so
        // super.onExceptionalCompletion still runs.
        ex.addSuppressed(t);
      }
      return super.onExceptionalCompletion(ex, caller);
    }

    private IInternalDatastoreSchemaVersion getSchemaVersion(final IEpoch epoch) {
      // The version history is expected to return internal schema versions for this branch and id.
      return (IInternalDatastoreSchemaVersion)
          CatchUpListenerSingleBranch.this.mvDatastoreSchema
              .getVersionHistory()
              .getVersion(epoch.getBranch(), epoch.getId());
    }

  }

}
