package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.impl.MultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.reference.IInternalConcreteReferenceVersion;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.column.impl.ColumnInteger;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.util.LazyObject;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

/**
 * Implementation of {@link IMultiVersionConcreteReference} which uses no index in the owner
 * partition to perform retrieval (see
 * {@link NoIndexConcreteReferenceVersion#getReferencingRows(IStorePartitionView, List)}).
 */
public class MultiVersionNoIndexConcreteReference
    extends AMultiVersionConcreteReference<
        MultiVersionNoIndexConcreteReference.NoIndexConcreteReferenceBase,
        MultiVersionNoIndexConcreteReference.NoIndexConcreteReferenceTransaction,
        MultiVersionNoIndexConcreteReference.NoIndexConcreteReferenceVersion> {

  /**
   * Create a new {@link MultiVersionNoIndexConcreteReference}.
   *
   * @param metadata The metadata of the reference
   * @param ownerMetadata The metadata of the owner store
   * @param ownerPartitionId The id of the partition owning the reference
   * @param targetPartitionId The id of the partition referenced by the reference
   * @param mapper The function that maps a <b>row</b> in the owner partition to an <b>Index</b> in
   *     the target partition
   * @param firstVersionEpoch The epoch of the first version
   */
  public MultiVersionNoIndexConcreteReference(
      final IReferenceMetadata metadata,
      final IStoreMetadata ownerMetadata,
      final int ownerPartitionId,
      final int targetPartitionId,
      final ToIntFunction<int[]> mapper,
      IEpoch firstVersionEpoch) {
    super(
        new NoIndexConcreteReferenceBase(
            metadata, ownerMetadata, ownerPartitionId, targetPartitionId, mapper),
        firstVersionEpoch);
  }

  protected MultiVersionNoIndexConcreteReference(
      final NoIndexConcreteReferenceBase base, final IEpoch epoch) {
    super(base, epoch);
  }

  @Override
  protected NoIndexConcreteReferenceTransaction createNewTransaction() {
    // Each transaction starts from the current base, which also becomes its previousBase for
    // rollback.
    return new NoIndexConcreteReferenceTransaction(this.base);
  }

  @Override
  protected NoIndexConcreteReferenceVersion createVersion(
      final IEpoch epoch, final NoIndexConcreteReferenceTransaction transaction) {
    // A null transaction means the version is built on the reference's own current base.
    final NoIndexConcreteReferenceBase versionBase = null == transaction ? base : transaction.getBase();
    return new NoIndexConcreteReferenceVersion(epoch, versionBase);
  }

  @Override
  public MultiVersionNoIndexConcreteReference spawnWithNewMetadata(
      final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
      final IReferenceMetadata newMetadata,
      final IStoreMetadata ownerMetadata) {
    // The spawned reference restarts at the initial epoch but shares this base's mapping column.
    return new MultiVersionNoIndexConcreteReference(
        this.base.spawnWithNewMetadata(baseConsumer, newMetadata, ownerMetadata),
        Epoch.INITIAL_EPOCH);
  }

  /**
   * Internal Base class for {@link MultiVersionNoIndexConcreteReference}.
   */
  public static class NoIndexConcreteReferenceBase extends AConcreteReferenceBase {

    /**
     * Constructor.
     *
     * @param metadata           The metadata of the reference
     * @param ownerMetadata      The metadata of the owner partition
     * @param ownerPartitionId   The id of the partition owning the reference
     * @param targetPartitionId  The id of the partition referenced by the reference
     * @param mapper             The function that maps a <b>row</b> in the owner partition to an
     *                           <b>Index</b> in the target partition
     */
    public NoIndexConcreteReferenceBase(final IReferenceMetadata metadata,
        final IStoreMetadata ownerMetadata,
        final int ownerPartitionId,
        final int targetPartitionId,
        final ToIntFunction<int[]> mapper) {
      super(metadata, ownerMetadata, ownerPartitionId, targetPartitionId, mapper);
    }

    /** Constructor. */
    protected NoIndexConcreteReferenceBase(final IReferenceMetadata metadata,
        final int ownerPartitionId,
        final int targetPartitionId,
        final int targetIndexPosition,
        final ToIntFunction<int[]> mapper,
        long instanceId,
        ColumnInteger mapping,
        int mappingSize,
        int[] ownerFieldsToRead) {
      super(metadata, ownerPartitionId, targetPartitionId,
          targetIndexPosition, mapper, instanceId, mapping, mappingSize, ownerFieldsToRead);
    }

    /**
     * Returns the rows that reference some target rows. This does not uses indexes, and therefore
     * will always iterate all lines of the owner partition branch.
     *
     * @param records The records to perform the search on
     * @param targetPoints The points of the target store to search
     * @param initialBitmapCapacity The initial capacity of the result bitmap
     * @return Exact bit-sparse subset of rows that references some target points
     */
    protected IBitmap getBatchReferencingRows(
        final IRecordSetView records, final List<int[]> targetPoints, final int initialBitmapCapacity) {

      // Null records yield an empty bitmap rather than a null result.
      if (records == null) {
        return ResultMerger.createEmptyBitmap();
      }
      // The result bitmap is only materialised through get(), that is, when a matching row is
      // found.
      final LazyObject<IBitmap> referencingRows = ResultMerger.createLazyBitmap(initialBitmapCapacity);

      // Prepare the owner record points
      final int[] ownerFields = ownerFieldsToRead;
      final int nbrFields = ownerFields.length;
      final int[] currentPoint = new int[nbrFields];

      final int nbrPoints = targetPoints.size();
      // Math.max keeps the dictionary capacity at least 1. When targetPoints is empty, nothing can
      // match, but every valid row is still scanned.
      final IntegerArrayDictionary dic = new IntegerArrayDictionary(Math.max(1, nbrPoints));
      for (int[] targetPoint : targetPoints) {
        // Only membership in the dictionary is used later; the positions assigned to the points do
        // not matter.
        dic.map(targetPoint);
      }

      // Loop to read the whole owner branch
      for (int row = records.getNextValidRow(0); row != -1; row = records.getNextValidRow(row + 1)) {
        // Reads the current row into the currentPoint
        final IRecordReader reader = records.read(row);
        // currentPoint is reused for every row. Each row overwrites all nbrFields entries before
        // the lookup, so no values leak from the previous row.
        for (int i = 0; i < nbrFields; i++) {
          currentPoint[i] = reader.readInt(ownerFields[i]);
        }
        // currentPoint has been updated

        // Check whether the current point is one of the target points
        final int pos = dic.getPosition(currentPoint);
        // A negative position means the owner row's point is not one of the target points.
        if (pos >= 0) {
          referencingRows.get().set(row);
        }
      }
      return referencingRows.getValue();
    }

    /**
     * Creates a new {@link NoIndexConcreteReferenceBase} instance from this one, but with a new
     * {@link IReferenceMetadata}. The created base shares the mapping of this one.
     *
     * @param baseConsumer Consumer receiving this base and the created one
     * @param newMetadata The new metadata
     * @param ownerMetadata metadata of the owner partition
     * @return the new {@link NoIndexConcreteReferenceBase}
     */
    @Override
    public NoIndexConcreteReferenceBase spawnWithNewMetadata(
        final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
        final IReferenceMetadata newMetadata,
        final IStoreMetadata ownerMetadata) {
      // The target partition is recomputed from the new metadata, while the owner partition stays
      // the same.
      final int newTargetPartitionId =
          MultiVersionStorePartition.getTargetPartitionId(
              newMetadata, ownerMetadata, this.ownerPartitionId);

      // The target index position and the owner fields to read are derived again, because the new
      // metadata may name other fields.
      final int newTargetIndexPosition = findIndexPositionInTargetStore(newMetadata);
      final int[] newOwnerFieldsToRead = getOwnerFieldsToRead(newMetadata);
      // The mapper, instanceId, mapping and mappingSize are carried over, so both bases share one
      // mapping column and one reference id.
      final NoIndexConcreteReferenceBase newBase = new NoIndexConcreteReferenceBase(
          newMetadata,
          ownerPartitionId,
          newTargetPartitionId,
          newTargetIndexPosition,
          mapper,
          instanceId,
          mapping,
          mappingSize,
          newOwnerFieldsToRead);
      // The consumer receives the old base first and the new one second.
      baseConsumer.accept(this, newBase);
      return newBase;
    }

    @Override
    public NoIndexConcreteReferenceBase spawnWithNewTargetIndexDictionary(final IWritableDictionary<?> dictionary) {
      // A new mapper is built over the given dictionary. Unlike spawnWithNewMetadata, this base
      // gets a fresh instance id while still sharing the mapping.
      ToIntFunction<int[]> mapper = AConcreteReferenceFactory.createMapper(dictionary, metadata);
      return new NoIndexConcreteReferenceBase(
          metadata,
          ownerPartitionId,
          targetPartitionId,
          targetIndexPosition,
          mapper,
          IMultiVersionConcreteReference.ID_GENERATOR.getAsLong(),
          mapping,
          mappingSize,
          ownerFieldsToRead);
    }
  }

  /**
   * Implementation of {@link IInternalConcreteReferenceVersion} to use with
   * {@link NoIndexConcreteReferenceBase}.
   */
  protected static class NoIndexConcreteReferenceVersion
      extends AConcreteReferenceVersion<
          NoIndexConcreteReferenceBase,
          NoIndexConcreteReferenceTransaction,
          NoIndexConcreteReferenceVersion> {

    /**
     * Constructor.
     *
     * @param epoch The epoch of the version
     * @param base The underlying base for the version
     */
    public NoIndexConcreteReferenceVersion(final IEpoch epoch, final NoIndexConcreteReferenceBase base) {
      super(epoch, base);
    }

    @Override
    public IBitmap getReferencingRows(
        final IStorePartitionView ownerPartition, final List<int[]> targetPoints) {
      assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
      final IRecordSetView records = ownerPartition.getRecords();
      // mappingSize is passed as the initial bitmap capacity. Matching rows come from a full scan
      // of the owner partition, not from the mapping.
      return this.base.getBatchReferencingRows(records, targetPoints, this.base.mappingSize);
    }

    /** {@inheritDoc} */
    @Override
    public IInternalConcreteReferenceVersion rewrite(
        final IEpoch newEpoch, final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
      // The version is rebuilt on the base chosen by the rewrite context, not necessarily
      // this.base.
      return new NoIndexConcreteReferenceVersion(newEpoch, rewriteContext.getRewrittenBase(this.base));
    }
  }

  /**
   * Implementation of
   * {@link com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction} to
   * use with {@link NoIndexConcreteReferenceBase}.
   */
  protected static class NoIndexConcreteReferenceTransaction
      extends AConcreteReferenceTransaction<NoIndexConcreteReferenceBase> {

    /**
     * Constructor.
     *
     * @param base The underlying base for the transaction
     */
    public NoIndexConcreteReferenceTransaction(final NoIndexConcreteReferenceBase base) {
      super(base);
    }

    @Override
    public IBitmap getReferencingRows(
        final IStorePartitionView ownerPartition, final List<int[]> targetPoints) {
      assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
      final IRecordSetView records = ownerPartition.getRecords();
      // Same full scan as for a version, but it uses the transaction's current base, which
      // updateBase may have replaced.
      return this.base.getBatchReferencingRows(records, targetPoints, this.base.mappingSize);
    }
  }
}
