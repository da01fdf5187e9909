/*
 * Exposes a reference as seen at one epoch and answers each query by passing it to the base
 * captured when the version was built. Target lookups first take the unique index at the base's
 * stored position in the given target partition, then hand that index to the base together with
 * the rows. The same base is offered to registerUnderlyingBases callers. It is also measured for
 * memory statistics, where the mapping is only counted up to mappingSize.
 */
package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IInternalConcreteReferenceVersion;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.ReferenceStatistic;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Abstract class for the implementation of {@link IInternalConcreteReferenceVersion}.
 *
 * <p>This implementation delegates most of its execution to the underlying base.
 *
 * @param <B> Type of the entity to use internally
 * @param <T> Type of the associated transaction
 * @param <V> Type of the version
 */
public abstract class AConcreteReferenceVersion<
        B extends AConcreteReferenceBase,
        T extends AConcreteReferenceTransaction<B>,
        V extends ABasedVersion<V, B, T>>
    extends ABasedVersion<V, B, T> implements IInternalConcreteReferenceVersion {

  /**
   * Create a {@link AConcreteReferenceVersion}.
   *
   * @param epoch The epoch of this version
   * @param base  The <code>base</code> of this version
   * @throws NullPointerException declared by the super constructor
   */
  protected AConcreteReferenceVersion(final IEpoch epoch, final B base) throws NullPointerException {
    super(epoch, base);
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
    // When assertions are enabled, this first checks that the partition is this reference's
    // target. The position comes from the base, so the order of the partition's unique index array
    // has to agree with what the base recorded.
    return targetPartition.getUniqueIndexes()[this.base.getTargetIndexPosition()];
  }

  /** {@inheritDoc} */
  @Override
  public int getReferencedRow(final IStorePartitionView targetPartition, final int row) {
    // The index is resolved on every call from the partition view the caller supplies, not cached
    // in the version.
    return this.base.getReferencedRow(getTargetIndex(targetPartition), row);
  }

  /** {@inheritDoc} */
  @Override
  public void fetchReferencedRow(
      final IStorePartitionView targetPartition, final int row, final Supplier<IBitmap> result) {
    this.base.fetchReferencedRow(getTargetIndex(targetPartition), row, result);
  }

  /** {@inheritDoc} */
  @Override
  public IBitmap getOuterReferencingRows(
      final IStorePartitionView ownerPartition,
      final IStorePartitionView targetPartition,
      final IBitmap targetRows) {
    // The owner partition only supplies its record set here; the target index is resolved the same
    // way as in getTargetIndex.
    final IUniqueRecordIndex targetIndex = getTargetIndex(targetPartition);
    final IRecordSetView records = ownerPartition.getRecords();
    // A null or empty bitmap falls back to the overload without target rows, so the base never
    // receives an empty target set.
    if (targetRows == null || targetRows.isEmpty()) {
      return this.base.getBatchOuterReferencingRows(records, targetIndex);
    } else {
      return this.base.getBatchOuterReferencingRows(records, targetRows, targetIndex);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void transferReferencedRows(
      final IStorePartitionView targetPartition,
      final int[] owningRows,
      final int[] referencedRows,
      final int numRows) {

    final IUniqueRecordIndex targetIndex = getTargetIndex(targetPartition);
    this.base.transferReferencedRows(targetIndex, owningRows, referencedRows, numRows);
  }

  /**
   * Gives the consumer exactly one object, the base this version reads from.
   */
  @Override
  public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
    baseConsumer.accept(this.base);
  }

  /** {@inheritDoc} */
  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // mappingSize is read once and used as the limit. For a size of 1000, the mapping is measured
    // only between 0 and 1000, whatever the column holds beyond that.
    final int limit = this.base.mappingSize;
    final AMemoryStatistic mappingStat =
        this.base.mapping.getMemoryStatisticWithLimit(0, limit, blockIdsCollector);

    final IReferenceMetadata metadata = this.getMetadata();
    // Builds a statistic named Reference whose only child is the mapping statistic, renamed
    // Mapping. Its attributes identify the reference instance, its name, and the owner and target
    // stores with their partition ids.
    return new ReferenceStatistic.Builder()
        .withChild(mappingStat.setName("Mapping"))
        .withName("Reference")
        .withCreatorClasses(this.getClass())
        .withAttribute("referenceId", this.base.instanceId)
        .withAttribute("referenceName", metadata.getName())
        .withAttribute("fromStoreName", metadata.getOwnerStoreName())
        .withAttribute("fromStorePartitionId", this.getOwnerPartitionId())
        .withAttribute("toStoreName", metadata.getTargetStoreName())
        .withAttribute("toStorePartitionId", this.getTargetPartitionId())
        .withAttribute("class", this.getClass().getSimpleName())
        .build();
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // Adds the epoch in readable form, which tells apart versions of the same reference that share
    // metadata.
    return getClass().getSimpleName()
        + "("
        + getEpoch().toHumanString()
        + ")"
        + " [reference="
        + getMetadata()
        + "]";
  }
}
