/*
 * Wraps a secondary index base and a mapping transaction so that reads and writes inside one
 * transaction go through that transaction's view of the key-to-rows mapping. Lookups and the index
 * and remove calls turn record values into a dictionary key through the base, then apply that key
 * to the mapping transaction. Preparing a commit and committing do no work here. Rollback reaches
 * the mappings of both the current base and the previous base.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndexTransaction;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * Implementation of {@link ISecondaryRecordIndexTransaction}.
 */
public class SecondaryRecordIndexTransaction<B extends ASecondaryRecordIndexBase<?>>
    implements ISecondaryRecordIndexTransaction {

  /** The {@link ASecondaryRecordIndexBase} at the previous epoch. */
  protected final B previousBase;

  /** The {@link ASecondaryRecordIndexBase} of the current epoch. */
  @Getter protected volatile B base;

  /**
   * Transaction on the key-to-rows mapping; every lookup, indexing and removal in this class goes
   * through it rather than through the base's own mapping.
   */
  @Getter protected volatile LazyDeleteLinkedIndexTransaction mappingTransaction;

  /**
   * Constructor.
   *
   * @param base the {@link ASecondaryRecordIndexBase} to modify
   */
  public SecondaryRecordIndexTransaction(
      B base, LazyDeleteLinkedIndexTransaction mappingTransaction) {
    // At construction the previous and current bases are the same object, so rollback reaches one
    // base through both references.
    this.previousBase = base;
    this.base = base;
    this.mappingTransaction = mappingTransaction;
  }

  @Override
  public int[] getFieldPositions() {
    return base.getFieldPositions();
  }

  @Override
  public IBitmap getRows(int[] point) {
    return base.getRows(mappingTransaction, point);
  }

  @Override
  public void fetchRows(int[] point, Supplier<IClearableBitmap> result) {
    base.fetchRows(mappingTransaction, point, result);
  }

  @Override
  public void fetchRows(List<int[]> points, Supplier<IClearableBitmap> result) {
    base.fetchRows(mappingTransaction, points, result);
  }

  @Override
  public boolean isEmpty() {
    // Emptiness comes from the mapping transaction alone; values already added to the dictionary
    // do not make the index non-empty.
    return mappingTransaction.isEmpty();
  }

  @Override
  public void prepareCommit(IEpoch epoch) {
    // nothing to do
  }

  @Override
  public void commit(IEpoch epoch) {
    // nothing to do
  }

  @Override
  public void rollback() {
    // Rolls back the current base's mapping and then the previous base's mapping; when both bases
    // are the same object, both calls reach the same mapping.
    base.getMapping().rollback();
    previousBase.getMapping().rollback();
  }

  /**
   * Indexing takes its key from mapValue, whereas remove takes it from getKey and expects the
   * value to be in the dictionary already; the row is then linked to the key in the transaction.
   */
  @Override
  public void index(final IRecordReader recordReader, final int row) {
    // Map the value in the fields to the index
    final int key = base.mapValue(recordReader);

    // Indexing
    mappingTransaction.index(key, row);
  }

  @Override
  public void remove(final IRecordReader recordReader, final int row) {
    // get the key
    final int key = base.getKey(recordReader);
    // A removed record must have been indexed before, so getKey finds its value and -1 is not
    // expected; this check runs only with assertions enabled.
    assert key != -1 : recordReader;

    mappingTransaction.remove(key, row);
  }

  @Override
  public void deindexAll() {
    // Drops all rows from the mapping transaction; the dictionary is left as it is.
    mappingTransaction.drop();
  }
}
