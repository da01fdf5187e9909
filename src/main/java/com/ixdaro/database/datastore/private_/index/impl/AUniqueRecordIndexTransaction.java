/*
 * Reads and updates a unique index through an integer-array transaction: each lookup goes to the
 * current base but passes the mapping transaction as the index data, so it sees the transaction's
 * entries and not the base's committed mapping. Each lookup holds an ActiveCollector fast fence
 * and releases it in a finally block, even when the lookup throws. The base and the mapping
 * transaction are volatile and non-final, so they can be replaced after construction. The base
 * given at construction is kept apart for rollback. Commit steps do nothing here.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndexTransaction;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayTransaction;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

/**
 * Transactional view over indexes.
 */
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
public abstract class AUniqueRecordIndexTransaction<B extends AUniqueRecordIndexBase<?>>
    implements IUniqueRecordIndexTransaction {

  /** Base the transaction was created on. */
  final B previousBase;

  /**
   * Current base; it starts equal to previousBase and is read again on each call because the field
   * is volatile.
   */
  @Getter
  @NonFinal volatile B base;

  /** Transaction for the tree containing the mapping between the record and its row. */
  @Getter
  @NonFinal volatile IntegerArrayTransaction mappingTransaction;

  protected AUniqueRecordIndexTransaction(
      final B base,
      final IntegerArrayTransaction mappingTransaction) {
    this.previousBase = base;
    this.base = base;
    this.mappingTransaction = mappingTransaction;
  }

  /** {@inheritDoc} */
  @Override
  public int[] getFieldPositions() {
    return base.getFieldPositions();
  }

  /** {@inheritDoc} */
  @Override
  public int getRow(final IRecordReader recordReader) {
    // The fence is taken before base is read, and the finally block releases it on both a normal
    // return and an exception.
    final Object attachment = ActiveCollector.acquireFastFence();
    try {
      return base.getRow(recordReader, mappingTransaction);
    } finally {
      ActiveCollector.releaseFastFence(attachment);
    }
  }

  /** {@inheritDoc} */
  @Override
  public int getRow(final int[] point) {
    final Object attachment = ActiveCollector.acquireFastFence();
    try {
      return base.getRow(point, mappingTransaction);
    } finally {
      ActiveCollector.releaseFastFence(attachment);
    }
  }

  /** {@inheritDoc} */
  @Override
  public int getRow(final int key) {
    final Object attachment = ActiveCollector.acquireFastFence();
    try {
      return base.getRow(key, mappingTransaction);
    } finally {
      ActiveCollector.releaseFastFence(attachment);
    }
  }

  @Override
  public void fetchRow(final int[] key, final Supplier<IBitmap> result) {
    final Object attachment = ActiveCollector.acquireFastFence();
    try {
      base.fetchRow(key, result, mappingTransaction);
    } finally {
      ActiveCollector.releaseFastFence(attachment);
    }
  }

  @Override
  public boolean isEmpty() {
    // Emptiness is judged only from the mapping transaction, not from the dictionary.
    return mappingTransaction.isEmpty();
  }

  @Override
  public void prepareCommit(final IEpoch epoch) {
    // Do nothing
  }

  @Override
  public void commit(final IEpoch epoch) {
    // Do nothing
  }

  @Override
  public void rollback() {
    // Both mappings are rolled back; if base was never replaced, both calls reach the same
    // mapping.
    base.getMapping().rollback();
    previousBase.getMapping().rollback();
  }

  @Override
  public void deindexAll() {
    // Only the mapping transaction is reset; the base and its dictionary are left as they are.
    this.mappingTransaction.reset();
  }
}
