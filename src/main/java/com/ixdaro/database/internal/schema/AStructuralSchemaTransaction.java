package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.monitoring.export.IDatabaseMetricExporter;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;

import java.time.Duration;
import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Abstract base class for {@link IStructuralSchemaTransaction}.
 *
 * @param <U> The type of {@link IDatabaseSchemaUpdater} supported by the transaction.
 */
public abstract class AStructuralSchemaTransaction<U extends IDatabaseSchemaUpdater>
    implements IStructuralSchemaTransaction<U> {

  private static final Logger LOGGER =
      Logger.getLogger(AStructuralSchemaTransaction.class.getSimpleName());

  /** Executor that defines how and when a commit should be run. */
  protected final Consumer<Runnable> commitExecutor;

  /** Boolean indicating if this transaction was already applied or not. */
  private final AtomicBoolean applied = new AtomicBoolean(false);

  /** Optional consumer executed after the transaction was applied. */
  private Consumer<StructuralTransactionResult> postChangeHook;

  /**
   * Set once in the constructor, so the reported duration runs from creating the transaction, not
   * from calling commit.
   */
  private long startTransactionTime;

  protected AStructuralSchemaTransaction(final Consumer<Runnable> commitExecutor) {
    this.commitExecutor = commitExecutor;
    this.startTransactionTime = System.nanoTime();
  }

  @Override
  public final IStructuralSchemaTransaction<U> setPostChangeHook(
      final Consumer<StructuralTransactionResult> afterAction) {
    // The hook can be set only once; a second call throws, even with the same consumer. The commit
    // task reads it when it runs, so set it before committing.
    if (this.postChangeHook != null) {
      throw new IllegalStateException("Hook already set to " + this.postChangeHook);
    }
    this.postChangeHook = afterAction;
    return this;
  }

  @Override
  public void commit() {
    // checkNoUnsupportedOperation runs before applied is set. If it throws, the transaction is
    // still open and a later close or rollback rolls it back.
    if (!this.applied.get()) {
      checkNoUnsupportedOperation();
      if (!this.applied.compareAndSet(false, true)) {
        throw new IllegalStateException("Multiple commits/rollbacks to " + this);
      }
      // The executor decides when and on which thread doCommit runs. Exceptions from doCommit or
      // the hook surface wherever the executor runs the task.
      this.commitExecutor.accept(
          () -> {
            final StructuralTransactionResult transactionResult = doCommit();
            // The hook runs only after doCommit returns and receives its result.
            if (null != this.postChangeHook) {
              LOGGER.fine("Starting update action on heads");
              this.postChangeHook.accept(transactionResult);
              LOGGER.fine("Update action executed.");
            }
          });
    } else {
      throw new IllegalStateException("Multiple commits/rollbacks to " + this);
    }
  }

  @Override
  public void rollback() {
    // Rollback runs only if neither commit nor rollback ran before; otherwise this throws.
    if (this.applied.compareAndSet(false, true)) { // To be sure we roll back only once
      doRollBack();
    } else {
      throw new IllegalStateException("Multiple commits/rollbacks to " + this);
    }
  }

  @Override
  public void close() {
    // Closing after a commit or rollback does nothing and never throws.
    if (this.applied.compareAndSet(false, true)) {
      // The transaction was not applied, so it is rolled back.
      doRollBack();
    }
  }

  /** Rolls back the transaction. */
  protected abstract void doRollBack();

  /**
   * Applies the transaction.
   *
   * @return a StructuralTransactionResult dictating which heads should be updated
   */
  protected abstract StructuralTransactionResult doCommit();

  /**
   * Throws an exception if the update is not doable.
   *
   * @throws UnsupportedOperationException if this transaction contains an operation not supported by
   *     the database
   */
  protected void checkNoUnsupportedOperation() throws UnsupportedOperationException {
    // default does nothing
  }

  protected IEpochMapper createEpochMapper(
      final Collection<? extends IInternalDatabaseVersion> heads,
      final Function<String, IEpoch> epochCreator) {
    // Each head's epoch is mapped to a new epoch created on the same branch. Keys are ordered by
    // IEpoch's ordering so EpochMapper can use ceiling lookups.
    final TreeMap<IEpoch, IEpoch> epochMap =
        heads.stream()
            .map(IVersion::getEpoch)
            .sorted()
            .collect(
                Collectors.toMap(
                    head -> head,
                    head -> epochCreator.apply(head.getBranch()),
                    StreamUtil.uniqKeysMergeFunction(),
                    TreeMap::new));
    return new EpochMapper(epochMap);
  }

  protected void sendTransactionMetrics(DatabaseId databaseId, boolean success) {
    // toMillis truncates: 1_999_999 ns elapsed is reported as 1 ms.
    long totalTimeMs = Duration.ofNanos(System.nanoTime() - this.startTransactionTime).toMillis();
    IDatabaseMetricExporter.recordDataModelTransaction(databaseId, success, totalTimeMs);
  }
}
