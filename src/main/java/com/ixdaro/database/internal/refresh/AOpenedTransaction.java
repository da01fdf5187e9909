package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.ToString;

/** Abstract base implementation for {@link IOpenedTransaction}. */
@RequiredArgsConstructor
@ToString
public abstract class AOpenedTransaction<V extends IInternalDatabaseVersion>
    implements IOpenedTransaction<V> {

  private static final String TRANSACTION_ALREADY_COMPLETED = "Transaction is already completed";

  @ToString.Exclude
  protected final IDataTransactionManager<?> transactionManager;

  /**
   * Flips from false to true exactly once and never back, so a completed transaction stays
   * completed.
   */
  protected final AtomicBoolean isTransactionCompleted = new AtomicBoolean(false);

  /**
   * Checks the transaction is still open.
   *
   * @throws IllegalStateException if the transaction is already completed (committed or rolled
   *     back).
   */
  protected void ensureTransactionOpen() {
    // Only reads the flag, so another thread may still complete the transaction right after this
    // check passes.
    if (isTransactionCompleted.get()) {
      throw new IllegalStateException(TRANSACTION_ALREADY_COMPLETED);
    }
  }

  /**
   * Marks the transaction as completed.
   *
   * @throws IllegalStateException if the transaction is already completed (committed or rolled
   *     back).
   */
  protected void toCompleteState() {
    // compareAndSet lets only one caller complete the transaction, even under concurrent calls; a
    // second commit or rollback throws.
    if (!isTransactionCompleted.compareAndSet(false, true)) {
      throw new IllegalStateException(TRANSACTION_ALREADY_COMPLETED);
    }
  }
}
