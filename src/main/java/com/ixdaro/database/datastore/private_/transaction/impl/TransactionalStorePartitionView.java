package com.ixdaro.database.datastore.private_.transaction.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.impl.ADelegateStorePartitionView;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceVersion;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.List;
import java.util.function.Supplier;

/**
 * Implementation of {@link IStorePartitionView} based on an {@link IMultiVersionStorePartition} and
 * the {@link IDatastoreView view} it was taken from.
 *
 */
public class TransactionalStorePartitionView extends ADelegateStorePartitionView {

  /** The {@link IDatastoreView view} the view is based on. */
  protected final IDatastoreView view;
  /** The {@link IMultiVersionStorePartition} the view is based on. */
  protected final IMultiVersionStorePartition partition;
  /** Whether the partition is part of a transaction. */
  protected final boolean isTransaction;

  /**
   * Constructor.
   *
   * @param view The {@link IDatastoreView view} the view is based on.
   * @param partition The {@link IMultiVersionStorePartition} the view is based on.
   */
  public TransactionalStorePartitionView(
      final IDatastoreView view, final IMultiVersionStorePartition partition) {
    // The delegate is the open transaction if there is one, otherwise the latest version. It is
    // chosen once here, so delegated calls keep using that choice.
    super(
        partition.getTransaction() != null
            ? partition.getTransaction()
            : partition.getMostRecentVersion());
    this.view = view;
    // Captured at construction like the delegate. getRecords below re-reads the transaction on
    // each call instead.
    this.isTransaction = (partition.getTransaction() != null);
    this.partition = partition;
  }

  @Override
  public IStoreMetadata getStoreMetadata() {
    return this.partition.getMetadata();
  }

  @Override
  public IConcreteReference getConcreteReference(final int index) {
    // The cast requires every concrete reference of the partition to be multi-version.
    final IMultiVersionConcreteReference mvRef =
        this.partition.getConcreteReferences().get(index);
    // When the owner partition is being written, the transaction version is returned so that
    // uncommitted rows are resolved.
    if (isTransaction) {
      // The partition is being modified by the transaction
      return mvRef.getOrCreateTransaction();
    }

    // The target is resolved through the view, so a target store written in the same transaction
    // is seen as a partition transaction here.
    final IStorePartitionView targetPartition =
        this.view.getPartition(mvRef.getMetadata().getTargetStoreName(), mvRef.getTargetPartitionId());
    if (targetPartition instanceof IStorePartitionTransaction) {
      // The target partition is being modified by the transaction
      return mvRef.getOrCreateTransaction();
    }

    // Neither side is being written. A new read-only wrapper is built on each call over the
    // version that is most recent at that moment.
    return new TransactionalConcreteReference(mvRef);
  }

  @Override
  public IRecordSetView getRecords() {
    // Read at call time rather than from isTransaction, so a transaction opened after construction
    // is reflected here.
    final IStorePartitionTransaction partitionTx = this.partition.getTransaction();
    return partitionTx == null
        ? this.partition.getMostRecentVersion().getRecords()
        : partitionTx.getRecords();
  }

  @Override
  public String toString() {
    return "TransactionalStorePartitionView [underlying=" + this.underlying + "]";
  }

  /**
   * Implementation of {@link IConcreteReference} based on the most recent version of an
   * {@link IMultiVersionConcreteReference}.
   *
   */
  protected class TransactionalConcreteReference implements IConcreteReference {
    /** The {@link IMultiVersionConcreteReference} the reference is based on. */
    protected final IMultiVersionConcreteReference mvRef;
    /** The {@link IConcreteReferenceVersion} the reference is based on. */
    protected final IConcreteReferenceVersion underlyingRef;

    /**
     * Constructor.
     *
     * @param mvRef The {@link IMultiVersionConcreteReference} the reference is based on.
     */
    public TransactionalConcreteReference(final IMultiVersionConcreteReference mvRef) {
      this.mvRef = mvRef;
      // Captured once. Every method below delegates to this version, so later commits to the
      // reference are not seen through this instance.
      this.underlyingRef = mvRef.getMostRecentVersion();
    }

    @Override
    public IReferenceMetadata getMetadata() {
      return underlyingRef.getMetadata();
    }

    @Override
    public int getOwnerPartitionId() {
      return underlyingRef.getOwnerPartitionId();
    }

    @Override
    public int getTargetPartitionId() {
      return underlyingRef.getTargetPartitionId();
    }

    @Override
    public int getReferencedRow(final IStorePartitionView targetPartition, final int row) {
      return underlyingRef.getReferencedRow(targetPartition, row);
    }

    @Override
    public void fetchReferencedRow(
        final IStorePartitionView targetPartition,
        final int row,
        final Supplier<IBitmap> result) {
      underlyingRef.fetchReferencedRow(targetPartition, row, result);
    }

    @Override
    public void transferReferencedRows(
        final IStorePartitionView targetPartition,
        final int[] owningRows,
        final int[] referencedRows,
        final int numRows) {
      underlyingRef.transferReferencedRows(targetPartition, owningRows, referencedRows, numRows);
    }

    @Override
    public IBitmap getReferencingRows(
        final IStorePartitionView ownerPartition, final List<int[]> targetPoints) {
      return underlyingRef.getReferencingRows(ownerPartition, targetPoints);
    }

    @Override
    public IBitmap getOuterReferencingRows(
        final IStorePartitionView ownerPartition,
        final IStorePartitionView targetPartition,
        final IBitmap targetRows) {
      return underlyingRef.getOuterReferencingRows(ownerPartition, targetPartition, targetRows);
    }

    @Override
    public IUniqueRecordIndex getTargetIndex(final IStorePartitionView targetPartition) {
      return underlyingRef.getTargetIndex(targetPartition);
    }
  }
}
