/*
 * Tracks a reference's row mapping during one transaction, over a base that the reference hands
 * in, and passes every lookup on to that base after picking the target unique index from the
 * partition. The constructor keeps the starting base and its mapping size. updateBase may later
 * swap in another base, and ownerUpdated feeds owner rows into the current base. Commit steps do
 * nothing here. Rollback writes the kept size back onto the starting base and clears the current
 * one, so no delegating method can be called on the transaction afterwards.
 */
package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.impl.RecordIndexUtil;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.function.Supplier;

import lombok.Getter;

/**
 * Abstract class for the implementation of {@link IConcreteReferenceTransaction}.
 *
 * <p>Most methods here are delegated to the underlying base.
 *
 * @param <B> Type of the reference base
 */
public abstract class AConcreteReferenceTransaction<B extends AConcreteReferenceBase>
    implements IConcreteReferenceTransaction {

  /** Underlying base */
  @Getter protected volatile B base;

  /** Base before the start of the transaction */
  protected final B previousBase;

  /** Size of the mapping prior to the start of the transaction */
  protected final int previousMappingSize;

  /**
   * Create a new {@link AConcreteReferenceTransaction}.
   *
   * @param base The underlying <code>base</code> for this transaction
   */
  protected AConcreteReferenceTransaction(final B base) {
    this.base = base;
    // Kept apart from base, which updateBase can replace, so rollback still reaches the base the
    // transaction started from.
    this.previousBase = this.base;
    // Read now because the base's mappingSize can change while the transaction runs; rollback
    // writes this value back.
    this.previousMappingSize = base.mappingSize;
  }

  /**
   * Update the underlying base.
   *
   * @param newBase The new base.
   */
  public void updateBase(final B newBase) {
    // The field is volatile, so a thread that reads base after this call sees the new base.
    this.base = newBase;
  }

  /** {@inheritDoc} */
  @Override
  public IReferenceMetadata getMetadata() {
    return this.base.getMetadata();
  }

  /** {@inheritDoc} */
  @Override
  public int getOwnerPartitionId() {
    return this.base.getOwnerPartitionId();
  }

  /** {@inheritDoc} */
  @Override
  public int getTargetPartitionId() {
    return this.base.getTargetPartitionId();
  }

  /** {@inheritDoc} */
  @Override
  public IUniqueRecordIndex getTargetIndex(final IStorePartitionView targetPartition) {
    assert IConcreteReference.isCorrectTargetPartition(this, targetPartition);
    // The assertion runs only when assertions are enabled and checks that the partition is this
    // reference's target. The position stored in the base then selects one entry of the
    // partition's unique index array.
    return targetPartition.getUniqueIndexes()[this.base.getTargetIndexPosition()];
  }

  /** {@inheritDoc} */
  @Override
  public int getReferencedRow(final IStorePartitionView targetPartition, final int row) {
    final IUniqueRecordIndex index = getTargetIndex(targetPartition);
    return this.base.getReferencedRow(index, row);
  }

  /** {@inheritDoc} */
  @Override
  public void fetchReferencedRow(
      final IStorePartitionView targetPartition, final int row, final Supplier<IBitmap> result) {
    final IUniqueRecordIndex index = getTargetIndex(targetPartition);
    this.base.fetchReferencedRow(index, row, result);
  }

  /** {@inheritDoc} */
  @Override
  public IBitmap getOuterReferencingRows(
      final IStorePartitionView ownerPartition,
      final IStorePartitionView targetPartition,
      final IBitmap targetRows) {
    assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
    final IUniqueRecordIndex index = getTargetIndex(targetPartition);
    final IRecordSetView records = ownerPartition.getRecords();
    // A null or empty target bitmap selects the base overload that takes no target rows, so the
    // empty bitmap is never passed on.
    if (targetRows == null || targetRows.isEmpty()) {
      return this.base.getBatchOuterReferencingRows(records, index);
    } else {
      return this.base.getBatchOuterReferencingRows(records, targetRows, index);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void transferReferencedRows(
      final IStorePartitionView targetPartition,
      final int[] owningRows,
      final int[] referencedRows,
      final int numRows) {
    final IUniqueRecordIndex index = getTargetIndex(targetPartition);
    this.base.transferReferencedRows(index, owningRows, referencedRows, numRows);
  }

  /** {@inheritDoc} */
  @Override
  public void ownerUpdated(final IRecordReader recordReader, final int ownerRow) {
    // Reads the owner fields listed by the base from the record into a buffer. The mapper turns
    // that point into one int key, and mapRow records that key against ownerRow.
    final int[] point = RecordIndexUtil.createBuffer(recordReader, this.base.ownerFieldsToRead);
    final int key = this.base.mapper.applyAsInt(point);
    this.base.mapRow(ownerRow, key);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isEmpty() {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public void prepareCommit(final IEpoch epoch) {
    // Nothing to do
  }

  /** {@inheritDoc} */
  @Override
  public void commit(final IEpoch epoch) {
    // Nothing to do
  }

  /** {@inheritDoc} */
  @Override
  public void rollback() {
    // Puts the starting size back on the starting base, so if the size went from 10 to 15 during
    // the transaction it reads 10 again. Clearing base afterwards means any later delegating call
    // has no base to use.
    this.previousBase.mappingSize = previousMappingSize;
    this.base = null;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return getClass().getSimpleName() + " [reference=" + getMetadata() + "]";
  }

}
