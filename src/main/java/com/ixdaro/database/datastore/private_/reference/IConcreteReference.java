package com.ixdaro.database.datastore.private_.reference;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A concrete reference between the rows of the owner store partition and the rows of the target store partition.
 */
public interface IConcreteReference {

  /**
   * Sentinel meaning "no referenced row". getReferencedRow returns it for owner rows beyond the
   * mapping, and the outer lookups test for it before using a result as a row.
   */
  int NO_REFERENCE = getValueForNoReference();

  /**
   * Returns the value that is used to indicate the absence of a reference.
   */
  private static int getValueForNoReference() {
    return Integer.MAX_VALUE;
  }

  /**
   * @return the metadata associated to the reference's definition
   */
  IReferenceMetadata getMetadata();

  /**
   * Together with the owner store name, this identifies the partition that isCorrectOwnerPartition
   * accepts.
   */
  int getOwnerPartitionId();

  /**
   * Together with the target store name, this identifies the partition that
   * isCorrectTargetPartition accepts.
   */
  int getTargetPartitionId();

  /**
   * Returns the position of the referenced row in the target store of the given row in the owner store.
   *
   * @param targetPartition the target partition to query
   * @param row             the row whose reference is needed
   * @return the position of the referenced row
   */
  int getReferencedRow(IStorePartitionView targetPartition, int row);

  /**
   * Sets, in the supplied bitmap, the position of the referenced row in the target store of the given row in the owner store.
   *
   * @param targetPartition the target partition to query
   * @param row             the row whose reference is needed
   * @param result          the supplier of the bitmap that needs to be set at the position of the referenced row
   */
  void fetchReferencedRow(IStorePartitionView targetPartition, int row, Supplier<IBitmap> result);

  /**
   * Writes into {@code referencedRows} the target rows referenced by the given owner rows.
   *
   * @param targetPartition the target partition
   * @param owningRows      the rows of the reference owner store
   * @param referencedRows  the positions being written to for the target store
   * @param numRows         the number of rows
   */
  void transferReferencedRows(
    final IStorePartitionView targetPartition,
    final int[] owningRows,
    final int[] referencedRows,
    int numRows
  );

  /**
   * Returns the rows in the owner store referencing any of the given points.
   *
   * @param ownerPartition the store being looked up
   * @param targetPoints   the points to collect references for
   * @return the batch reference
   */
  IBitmap getReferencingRows(final IStorePartitionView ownerPartition, List<int[]> targetPoints);

  /**
   * Returns the rows in the owner store referencing some targetRows in the target store.
   *
   * @param ownerPartition  the owner store partition being looked up for the given targetRows
   * @param targetPartition the target store partition
   * @param rows            the rows which reference rows are asked for
   * @return the owner rows
   */
  IBitmap getOuterReferencingRows(IStorePartitionView ownerPartition, IStorePartitionView targetPartition, IBitmap rows);

  /**
   * Returns the target index containing the records of the given partition.
   *
   * @param targetPartition the referenced store partition
   * @return the target index
   */
  IUniqueRecordIndex getTargetIndex(IStorePartitionView targetPartition);

  /**
   * @param reference      the reference to check the owner partition against
   * @param ownerPartition the partition to check
   * @return {@code true} if the partition id and store name match, {@code false} otherwise
   */
  static boolean isCorrectOwnerPartition(final IConcreteReference reference, final IStorePartitionView ownerPartition) {
    // Both the partition id and the store name must match, because an id alone does not say which
    // store it belongs to. Objects.equals makes two null names count as equal.
    return ownerPartition.getPartitionId() == reference.getOwnerPartitionId()
      && Objects.equals(ownerPartition.getStoreMetadata().getName(), reference.getMetadata().getOwnerStoreName());
  }

  /**
   * @param reference       the reference to check the target partition against
   * @param targetPartition the partition to check
   * @return {@code true} if the partition id and store name match, {@code false} otherwise
   */
  static boolean isCorrectTargetPartition(final IConcreteReference reference, final IStorePartitionView targetPartition) {
    // getTargetIndex uses this check in an assert, so it only runs when assertions are enabled.
    return targetPartition.getPartitionId() == reference.getTargetPartitionId()
      && Objects.equals(targetPartition.getStoreMetadata().getName(), reference.getMetadata().getTargetStoreName());
  }

}
