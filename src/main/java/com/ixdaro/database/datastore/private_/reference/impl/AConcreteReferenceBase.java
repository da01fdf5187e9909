package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.query.IRowsIterator;
import com.ixdaro.database.datastore.private_.query.impl.RecordSetRowsIterator;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.column.impl.ColumnInteger;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.LazyObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Contains the state that does not depend on the multi-version scheme.
 */
public abstract class AConcreteReferenceBase implements IConcreteReferenceBase {

  /**
   * Mapping from owner rows to target keys.
   */
  protected final ColumnInteger mapping;

  @Getter
  protected final IReferenceMetadata metadata;

  @Getter
  protected final int ownerPartitionId;

  @Getter
  protected final int targetPartitionId;

  /**
   * Array of field positions in the owner store, corresponding to the ordering of the target index's columns.
   */
  protected final int[] ownerFieldsToRead;

  /**
   * Position of the referenced index into the {@link IStorePartitionView#getUniqueIndexes()} of the target partition.
   */
  @Getter
  protected final int targetIndexPosition;

  /**
   * Used to map points of the owner to the keys of the unique index in the target.
   */
  protected final ToIntFunction<int[]> mapper;

  /**
   * One past the highest owner row ever written. It only grows, in mapRow. Reads at or beyond it
   * yield NO_REFERENCE instead of touching the mapping.
   */
  protected int mappingSize;

  /**
   * Global id of this reference instance.
   */
  protected final long instanceId;

  /**
   * A fresh instance takes a new id, an empty mapping with the owner store's chunk size, and a
   * mapping size of 0.
   */
  protected AConcreteReferenceBase(
    final IReferenceMetadata metadata,
    final IStoreMetadata ownerStoreMetadata,
    final int ownerPartitionId,
    final int targetPartitionId,
    final ToIntFunction<int[]> mapper
  ) {
    this(
      metadata,
      ownerPartitionId,
      targetPartitionId,
      findIndexPositionInTargetStore(metadata),
      mapper,
      IMultiVersionConcreteReference.ID_GENERATOR.getAsLong(),
      createMapping(ownerStoreMetadata.getChunkSize()),
      0,
      getOwnerFieldsToRead(metadata)
    );
  }

  /**
   * @param instanceId the unique id of this reference.
   */
  protected AConcreteReferenceBase(
    final IReferenceMetadata metadata,
    final int ownerPartitionId,
    final int targetPartitionId,
    final int targetIndexPosition,
    final ToIntFunction<int[]> mapper,
    final long instanceId,
    final ColumnInteger mapping,
    final int mappingSize,
    final int[] ownerFieldsToRead
  ) {
    this.metadata = metadata;
    this.ownerPartitionId = ownerPartitionId;
    this.targetPartitionId = targetPartitionId;
    this.targetIndexPosition = targetIndexPosition;
    this.mapper = mapper;
    this.instanceId = instanceId;
    this.mapping = mapping;
    this.mappingSize = mappingSize;
    this.ownerFieldsToRead = ownerFieldsToRead;
  }

  /**
   * Uses the supplied IllegalStateException when no unique index of the target store matches the
   * reference's target fields.
   */
  public static int findIndexPositionInTargetStore(final IReferenceMetadata metadata) {
    return AMultiVersionConcreteReference.findIndexPosition(
      metadata.getTargetStoreMetadata().getUniqueFields(),
      metadata.getTargetFieldPositions(),
      () -> new IllegalStateException("Could not find unique index in target store: " + metadata)
    );
  }

  /**
   * Cells that have never been written read as -1.
   */
  protected static ColumnInteger createMapping(final int chunkSize) {
    return new ColumnInteger(chunkSize, -1, false);
  }

  /**
   * @return the positions of the owner fields, in the order of the sorted target field positions
   */
  public static int[] getOwnerFieldsToRead(final IReferenceMetadata metadata) {
    // Example: owner positions [1,4] and target positions [7,2] sort the targets to [2,7]. Target
    // 2 pairs with owner 4 and target 7 with owner 1, giving [4,1]. indexOf takes the first match,
    // so target positions must be distinct.
    final int[] ownerFieldPositions = metadata.getOwnerFieldPositions();
    final int[] targetFieldPositions = metadata.getTargetFieldPositions();

    // target field positions, in ascending order
    final int[] targetFieldPositionsSorted = ArrayUtil.copyAndSort(targetFieldPositions);
    return IntStream
      .of(targetFieldPositionsSorted)
      // indices in the metadata fields
      .map(targetFieldPos -> ArrayUtil.indexOf(targetFieldPositions, targetFieldPos))
      // corresponding owner field positions
      .map(mappingPos -> ownerFieldPositions[mappingPos])
      .toArray();
  }

  /**
   * @return for each owner field in ascending position order, the rank of its target field among the sorted target field positions
   */
  protected static int[] getTargetReadPositions(final IReferenceMetadata metadata) {
    // Example: owner positions [1,4] and target positions [7,2] give sorted owners [1,4]. Owner 1
    // pairs with target 7, rank 1 in [2,7], and owner 4 pairs with target 2, rank 0, giving [1,0].
    final int[] ownerFieldPositions = metadata.getOwnerFieldPositions();
    final int[] targetFieldPositions = metadata.getTargetFieldPositions();

    // owner field positions, in ascending order
    final int[] ownerFieldPositionsSorted = ArrayUtil.copyAndSort(ownerFieldPositions);
    // target field positions, in ascending order
    final int[] targetFieldPositionsSorted = ArrayUtil.copyAndSort(targetFieldPositions);

    return IntStream
      .of(ownerFieldPositionsSorted)
      // indices in the metadata fields
      .map(ownerFieldPos -> ArrayUtil.indexOf(ownerFieldPositions, ownerFieldPos))
      // corresponding target field positions
      .map(mappingPos -> targetFieldPositions[mappingPos])
      // ranks among the sorted target field positions
      .map(targetFieldPos -> ArrayUtil.indexOf(targetFieldPositionsSorted, targetFieldPos))
      .toArray();
  }

  /**
   * Reorders a point according to the given read positions.
   *
   * @param point          the original point
   * @param output         the output parameter
   * @param targetReadPositions the positions in {@code point} to read from, for each position of {@code output}
   */
  protected static void translateTargetPoint(
    final int[] point,
    final int[] output,
    final int[] targetReadPositions
  ) {
    // Runs over point.length, so output and targetReadPositions must be at least as long. With
    // read positions [1,0], point [a,b] becomes [b,a].
    for (int i = 0; i < point.length; i++) {
      output[i] = point[targetReadPositions[i]];
    }
  }

  protected void mapRow(final int ownerRow, final int key) {
    final ColumnInteger mapping = this.mapping;
    // The capacity is ensured before the write, and the size never shrinks, so mapping a lower row
    // keeps the existing size.
    final int newSize = ownerRow + 1;
    if (newSize > mappingSize) {
      mapping.ensureCapacity(newSize);
      mappingSize = newSize;
    }
    mapping.writeInt(ownerRow, key);
  }

  protected void transferReferencedRows(
    final IUniqueRecordIndex index,
    final int[] owningRows,
    final int[] referencedRows,
    int numRows
  ) {
    // Both the mapping reads and the index lookups happen inside the fence. The finally releases
    // it even if a lookup throws.
    final Object fence = acquireFence();
    try {
      // mappingSize and NO_REFERENCE are passed as the read limit and the fallback value.
      mapping.transferValuesInLimits(owningRows, referencedRows, numRows, mappingSize,
        IConcreteReference.NO_REFERENCE);

      // referencedRows first receives keys, which are then overwritten in place with target rows.
      // Every entry goes through index.getRow, including fallback entries.
      for (int i = 0; i < numRows; i++) {
        referencedRows[i] = index.getRow(referencedRows[i]);
      }
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * @return the fence
   */
  protected Object acquireFence() {
    return ActiveCollector.acquireFastFence();
  }

  /**
   * @param fence the fence to release
   * @see #acquireFence()
   */
  protected void releaseFence(final Object fence) {
    ActiveCollector.releaseFastFence(fence);
  }

  protected int getReferencedRow(final IUniqueRecordIndex index, final int row) {
    final Object fence = acquireFence();
    try {
      // Rows at or beyond mappingSize return NO_REFERENCE without consulting the index.
      return row < mappingSize
        ? index.getRow(mapping.readInt(row))
        : IConcreteReference.NO_REFERENCE;
    } finally {
      releaseFence(fence);
    }
  }

  protected void fetchReferencedRow(
    final IUniqueRecordIndex index,
    final int row,
    final Supplier<IBitmap> result
  ) {
    final Object fence = acquireFence();
    try {
      // The supplier is only called for rows inside the mapping, so a lazily built bitmap is never
      // requested otherwise.
      if (row < mappingSize) {
        final int targetRow = index.getRow(
          mapping.readInt(row)
        );
        if (targetRow != IConcreteReference.NO_REFERENCE) {
          result.get().set(targetRow);
        }
      }
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * @param records    the record set to look into
   * @param targetRows the target rows for which the owner rows are looked up
   * @param targetIndex the target index in the target partition
   * @return the owner rows referencing any of the given targetRows or having no target
   */
  protected IBitmap getBatchOuterReferencingRows(
    final IRecordSetView records,
    final IBitmap targetRows,
    final IUniqueRecordIndex targetIndex
  ) {
    final LazyObject<IBitmap> referencingRows = ResultMerger.createLazyBitmap(this.mappingSize);
    final IRowsIterator rowIterator = new RecordSetRowsIterator(records);
    while (rowIterator.hasNextRow()) {
      final int row = rowIterator.nextRow();
      final int pos = getReferencedRow(targetIndex, row);
      // Unreferenced owner rows are included too. The sentinel check comes first, so
      // targetRows.get is never called with NO_REFERENCE.
      if (pos == IConcreteReference.NO_REFERENCE || targetRows.get(pos)) {
        // get() is only reached on a match.
        referencingRows.get().set(row);
      }
    }
    return referencingRows.getValue();
  }

  /**
   * @param recordSet    the record set to look into
   * @param targetIndex the target index in the target partition
   * @return the owner rows having no target
   */
  protected IBitmap getBatchOuterReferencingRows(
    final IRecordSetView recordSet,
    final IUniqueRecordIndex targetIndex
    ) {
    final LazyObject<IBitmap> referencingRows = ResultMerger.createLazyBitmap(this.mappingSize);
    final IRowsIterator rowIterator = new RecordSetRowsIterator(recordSet);
    while (rowIterator.hasNextRow()) {
      final int row = rowIterator.nextRow();
      final int pos = getReferencedRow(targetIndex, row);
      // Keeps only owner rows without a reference.
      if (pos == IConcreteReference.NO_REFERENCE) {
        referencingRows.get().set(row);
      }
    }
    return referencingRows.getValue();
  }

  /**
   * Returns the Runnable that destroys the chunks of the mapping.
   *
   * @return the Runnable to discard the used resources
   */
  protected Runnable destroy() {
    // Collects one destroy action per mapping chunk. They are merged into a single Runnable and
    // only run when the caller invokes it.
    final List<Runnable> toDestroy = new ArrayList<>(this.mapping.getChunkCount());
    for (int chunkId = 0; chunkId < this.mapping.getChunkCount(); chunkId++) {
      toDestroy.add(this.mapping.destroy(chunkId));
    }
    return ActiveCollector.merge(toDestroy);
  }

  @Override
  public String toString() {
    return
      this.getClass().getSimpleName() + " ["
        + "metadata=" + this.metadata + ", "
        + "ownerPartitionId=" + this.ownerPartitionId + ", "
        + "targetPartitionId=" + this.targetPartitionId
        + "]";
  }

  /**
   * A view that supports only transferReferencedRows and getTargetIndex. Every other lookup throws
   * UnsupportedOperationException.
   */
  @RequiredArgsConstructor
  public static class ConcreteReferenceStructuralTransactionView implements IConcreteReference {

    private final AConcreteReferenceBase currentReferenceBase;

    @Override
    public IReferenceMetadata getMetadata() {
      return this.currentReferenceBase.getMetadata();
    }

    @Override
    public int getOwnerPartitionId() {
      return this.currentReferenceBase.getOwnerPartitionId();
    }

    @Override
    public int getTargetPartitionId() {
      return this.currentReferenceBase.getTargetPartitionId();
    }

    @Override
    public void transferReferencedRows(
      final IStorePartitionView targetPartition,
      final int[] owningRows,
      final int[] referencedRows,
      int numRows
    ) {
      this.currentReferenceBase.mapping.transferValuesInLimits(owningRows, referencedRows, numRows,
              this.currentReferenceBase.mappingSize, IConcreteReference.NO_REFERENCE);

      final IUniqueRecordIndex targetIndex = getTargetIndex(targetPartition);

      for (int i = 0; i < numRows; i++) {
        referencedRows[i] = targetIndex.getRow(referencedRows[i]);
      }
    }

    @Override
    public IUniqueRecordIndex getTargetIndex(
      final IStorePartitionView targetPartition
    ) {
      assert IConcreteReference.isCorrectTargetPartition(this, targetPartition);

      // The position was computed once from the metadata, so the target partition's unique indexes
      // must be in the same order.
      return targetPartition.getUniqueIndexes()[this.currentReferenceBase.getTargetIndexPosition()];
    }

    @Override
    public int getReferencedRow(final IStorePartitionView targetPartition, int row) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void fetchReferencedRow(IStorePartitionView targetPartition, int row, Supplier<IBitmap> result) {
      throw new UnsupportedOperationException();
    }

    @Override
    public IBitmap getReferencingRows(IStorePartitionView ownerPartition, List<int[]> targetPoints) {
      throw new UnsupportedOperationException();
    }

    @Override
    public IBitmap getOuterReferencingRows(IStorePartitionView ownerPartition, IStorePartitionView targetPartition, IBitmap rows) {
      throw new UnsupportedOperationException();
    }

  }

}
