package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.impl.MultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.reference.IInternalConcreteReferenceVersion;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.column.impl.ColumnInteger;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.util.LazyObject;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

/**
 * A {@link IMultiVersionConcreteReference multi-version} {@link IConcreteReference concrete reference}
 * that uses a unique index.
 */
public class MultiVersionUniqueConcreteReference
	extends AMultiVersionConcreteReference<
		MultiVersionUniqueConcreteReference.UniqueConcreteReferenceBase,
		MultiVersionUniqueConcreteReference.UniqueConcreteReferenceTransaction,
		MultiVersionUniqueConcreteReference.UniqueConcreteReferenceVersion> {

	/**
	 * Creates a {@link MultiVersionUniqueConcreteReference}.
	 *
	 * @param metadata Metadata of the reference
	 * @param ownerMetadata Metadata of the owner store
	 * @param ownerPartitionId The {@link IStorePartition#getId() identifier} of the owner store partition
	 * @param targetPartitionId The {@link IStorePartition#getId() identifier} of the target store partition
	 * @param mapper Function that maps a target index value to a target partition row
	 * @param epoch The {@link IEpoch epoch} of the concrete reference
	 *
	 */
	public MultiVersionUniqueConcreteReference(
			final IReferenceMetadata metadata,
			final IStoreMetadata ownerMetadata,
			final int ownerPartitionId,
			final int targetPartitionId,
			final ToIntFunction<int[]> mapper,
			final IEpoch epoch) {
		// The base is built before delegating. If no owner unique index covers the reference
		// fields, it throws IllegalStateException and no reference is created.
		this(
			new UniqueConcreteReferenceBase(metadata, ownerMetadata, ownerPartitionId, targetPartitionId, mapper),
			epoch);
	}

	/**
	 * Constructor.
	 *
	 * @param base The base of the multi-version reference
	 * @param epoch The {@link IEpoch epoch} of the multi-version reference
	 *
	 */
	protected MultiVersionUniqueConcreteReference(final UniqueConcreteReferenceBase base, final IEpoch epoch) {
		super(base, epoch);
	}

	@Override
	protected UniqueConcreteReferenceTransaction createNewTransaction() {
		// Each new transaction starts from the base this reference currently holds.
		return new UniqueConcreteReferenceTransaction(base);
	}

	@Override
	protected UniqueConcreteReferenceVersion createVersion(
			final IEpoch epoch,
			final UniqueConcreteReferenceTransaction transaction) {
		// With no transaction, the version is built on this reference's own base. Otherwise it
		// takes the base the transaction reports.
		final UniqueConcreteReferenceBase versionBase = null == transaction ? base : transaction.getBase();
		return new UniqueConcreteReferenceVersion(epoch, versionBase);
	}

	@Override
	public MultiVersionUniqueConcreteReference spawnWithNewMetadata(
			final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
			final IReferenceMetadata newMetadata,
			final IStoreMetadata ownerMetadata) {
		// The spawned reference restarts at the initial epoch, so existing versions are not
		// carried over. Only the content shared by the bases survives.
		return new MultiVersionUniqueConcreteReference(
				this.base.spawnWithNewMetadata(baseConsumer, newMetadata, ownerMetadata),
				Epoch.INITIAL_EPOCH);
	}

	/**
	 * Base of a {@link MultiVersionUniqueConcreteReference}. It is used through
	 * {@link UniqueConcreteReferenceTransaction transactions} (
	 * {@link ITransactionConcreteReference write references}) and
	 * {@link UniqueConcreteReferenceVersion versions} (
	 * {@link IVersionConcreteReference read references}).
	 *
	 */
	protected static class UniqueConcreteReferenceBase extends AConcreteReferenceBase {

		/** Position of the used index among owner store indexes */
		protected final int ownerIndexPosition;

		/** The position of the target field values to read from the owner store field values */
		protected final int[] targetReadPositions;

		/**
		 * Constructor.
		 *
		 * @param metadata Metadata of the reference
		 * @param ownerMetadata Metadata of the owner store
		 * @param ownerPartitionId The {@link IStorePartition#getId() identifier} of the partition of the owner store
		 * @param targetPartitionId The {@link IStorePartition#getId() identifier} of the partition of the target store
		 * @param mapper Function that maps a target index value to a target partition row
		 */
		public UniqueConcreteReferenceBase(
				final IReferenceMetadata metadata,
				final IStoreMetadata ownerMetadata,
				final int ownerPartitionId,
				final int targetPartitionId,
				final ToIntFunction<int[]> mapper) {
			super(metadata, ownerMetadata, ownerPartitionId, targetPartitionId, mapper);

			// This lookup throws IllegalStateException when no owner unique index covers the owner
			// fields, so a constructed base always holds a position found in the owner metadata.
			this.ownerIndexPosition = findIndexPositionInOwnerStore(metadata, ownerMetadata);
			this.targetReadPositions = getTargetReadPositions(metadata);
		}

		/**
		 * Constructor.
		 *
		 * @param metadata Metadata of the reference
		 * @param ownerPartitionId The {@link IStorePartition#getId() identifier} of the partition of the owner store
		 * @param targetPartitionId The {@link IStorePartition#getId() identifier} of the partition of the target store
		 * @param targetIndexPosition the position of the used index among target store secondary indexes
		 * @param mapper Function that maps a target index value to a target partition row
		 * @param id the code identifying the content
		 * @param mapping the {@link ColumnInteger column} mapping owner store
		 *                rows to target store rows
		 * @param mappingSize The (memoized) number of rows in the reference
		 * @param ownerFieldsToRead fields to read from the owner store
		 *                          (to retrieve the field to use for the target point)
		 * @param ownerIndexPosition Position of the used index among owner store indexes
		 * @param targetReadPositions the position of the target field values that match
		 *                            the {@link #ownerFieldsToRead} fields
		 *
		 */
		protected UniqueConcreteReferenceBase(
				final IReferenceMetadata metadata,
				final int ownerPartitionId,
				final int targetPartitionId,
				final int targetIndexPosition,
				final ToIntFunction<int[]> mapper,
				final long id,
				final ColumnInteger mapping,
				final int mappingSize,
				final int[] ownerFieldsToRead,
				final int ownerIndexPosition,
				final int[] targetReadPositions) {
			super(
				metadata,
				ownerPartitionId,
				targetPartitionId,
				targetIndexPosition,
				mapper,
				id,
				mapping,
				mappingSize,
				ownerFieldsToRead);
			this.ownerIndexPosition = ownerIndexPosition;
			this.targetReadPositions = targetReadPositions;
		}

		/**
		 * Finds the position of the used index among owner store unique indexes.
		 * It corresponds to the index that includes all the fields of the reference.
		 *
		 * @param metadata Metadata of the reference
		 * @param ownerMetadata Metadata of the owner store
		 *
		 * @return the position of the found index
		 */
		private static int findIndexPositionInOwnerStore(
				final IReferenceMetadata metadata,
				final IStoreMetadata ownerMetadata) {
			// The search is over unique fields only, so a reference whose owner fields match only
			// a secondary index fails here.
			return findIndexPosition(
				ownerMetadata.getUniqueFields(),
				metadata.getOwnerFieldPositions(),
				() -> new IllegalStateException(
						"Could not find unique index in owner store: " + metadata));
		}

		/**
		 * Gets the rows that reference a list of target points (fetches the owner index).
		 *
		 * @param index     the owner unique index
		 * @param targetPoints     the list of target points to reference
		 * @param targetReadPositions the position of the target field values that match
		 *                            the {@link #ownerFieldsToRead} fields
		 * @param initialBitmapCapacity the initial owner row capacity
		 * @return the {@link IBitmap bitmap} of the referencing rows
		 */
		protected static IBitmap getReferencingRows(
				final IUniqueRecordIndex index,
				final List<int[]> targetPoints,
				final int[] targetReadPositions,
				final int initialBitmapCapacity) {
			// Null and empty inputs return an empty bitmap without querying the index.
			if (targetPoints == null || targetPoints.isEmpty()) {
				return ResultMerger.createEmptyBitmap();
			}

			// One buffer serves every point and is overwritten each time, so the index must not
			// keep it between calls.
			final int[] translatedPoint = new int[targetReadPositions.length];

			if (targetPoints.size() == 1) {
				// A single point is looked up directly in the index
				translateTargetPoint(targetPoints.get(0), translatedPoint, targetReadPositions);
				final int referencingRow = index.getRow(translatedPoint);
				// Integer.MAX_VALUE marks a missing row. A single unmatched point therefore yields
				// null, while an empty list yields an empty bitmap, so callers must handle both
				// results.
				if (referencingRow == Integer.MAX_VALUE) {
					return null;
				} else {
					// The unique index gives at most one row per point, so this bitmap has exactly
					// one bit set.
					return ResultMerger.createBitmapAndSet(referencingRow);
				}
			} else {
				// The capacity is only a starting size: versions pass their captured mapping size
				// and transactions pass the base's.
				final LazyObject<IBitmap> referencingRows = ResultMerger.createLazyBitmap(initialBitmapCapacity);

				for (final int[] point : targetPoints) {
					translateTargetPoint(point, translatedPoint, targetReadPositions);
					// Each point adds at most one row. Unmatched points add nothing, and duplicate
					// points set the same bit again.
					index.fetchRow(translatedPoint, referencingRows);
				}
				return referencingRows.getValue();
			}

		}

		// javadoc inherited from super
		@Override
		public UniqueConcreteReferenceBase spawnWithNewMetadata(
				final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
				final IReferenceMetadata newMetadata,
				final IStoreMetadata ownerMetadata) {

			// The target partition is re-derived from the new metadata, while the owner partition
			// stays the same.
			final int newTargetPartitionId = MultiVersionStorePartition.getTargetPartitionId(
					newMetadata,
					ownerMetadata,
					ownerPartitionId
			);
			final int newTargetIndexPosition = findIndexPositionInTargetStore(newMetadata);
			final int[] newOwnerFieldsToRead = getOwnerFieldsToRead(newMetadata);
			// This lookup can throw before the new base exists. In that case baseConsumer is never
			// called.
			final int newOwnerIndexPosition = findIndexPositionInOwnerStore(newMetadata, ownerMetadata);
			final int[] newTargetReadPositions = getTargetReadPositions(newMetadata);

			// The mapper, instanceId, mapping and mappingSize are carried over unchanged; only the
			// positions are recomputed from the new metadata.
			final UniqueConcreteReferenceBase newBase =
					new UniqueConcreteReferenceBase(
							newMetadata,
							ownerPartitionId,
							newTargetPartitionId,
							newTargetIndexPosition,
							mapper,
							instanceId,
							mapping,
							mappingSize,
							newOwnerFieldsToRead,
							newOwnerIndexPosition,
							newTargetReadPositions
					);

			// The consumer sees the old and new bases before the caller receives the new one.
			baseConsumer.accept(this, newBase);
			return newBase;
		}

		// javadoc inherited from super
		@Override
		public UniqueConcreteReferenceBase spawnWithNewTargetIndexDictionary(final IWritableDictionary<?> dictionary) {
			// A new dictionary means a new mapper, so the base below gets a fresh id from
			// ID_GENERATOR instead of keeping instanceId.
			final ToIntFunction<int[]> mapper = AConcreteReferenceFactory.createMapper(dictionary, metadata);
			return new UniqueConcreteReferenceBase(
					metadata,
					ownerPartitionId,
					targetPartitionId,
					targetIndexPosition,
					mapper,
					IMultiVersionConcreteReference.ID_GENERATOR.getAsLong(),
					mapping,
					mappingSize,
					ownerFieldsToRead,
					ownerIndexPosition,
					targetReadPositions);
		}
	}

	/**
	 * Version of a {@link MultiVersionUniqueConcreteReference}.
	 * A version corresponds to the (immutable) state in a given {@link IEpoch epoch}.
	 *
	 */
	protected static class UniqueConcreteReferenceVersion
		extends AConcreteReferenceVersion<
			UniqueConcreteReferenceBase,
			UniqueConcreteReferenceTransaction,
			UniqueConcreteReferenceVersion> {

		/** the size of the base mapping*/
		protected final int mappingSize;

		/**
		 * Constructor.
		 *
		 * @param epoch The epoch of the version
		 * @param base The base of the version (see {@link #base})
		 *
		 */
		public UniqueConcreteReferenceVersion(final IEpoch epoch, final UniqueConcreteReferenceBase base) {
			super(epoch, base);
			// The mapping size is captured at creation and used as the starting bitmap capacity
			// for reads on this version.
			this.mappingSize = base.mappingSize;
		}

		@Override
		public IBitmap getReferencingRows(final IStorePartitionView ownerPartition, final List<int[]> targetPoints) {
			// This check runs only with assertions enabled. Otherwise a wrong partition is indexed
			// at this reference's position without any check.
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final IUniqueRecordIndex indexVersion = ownerPartition.getUniqueIndexes()[base.ownerIndexPosition];
			return UniqueConcreteReferenceBase.getReferencingRows(
					indexVersion,
					targetPoints,
					base.targetReadPositions,
					this.mappingSize);
		}

		@Override
		public IInternalConcreteReferenceVersion rewrite(
				final IEpoch newEpoch,
				final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
			// The new version keeps its kind but is bound to the new epoch and to the base the
			// rewrite context maps the current one to.
			return new UniqueConcreteReferenceVersion(newEpoch, rewriteContext.getRewrittenBase(base));
		}
	}

	/**
	 * Version of a {@link MultiVersionUniqueConcreteReference}, in the context of a {@link ITransaction transaction}.
	 *
	 */
	protected static class UniqueConcreteReferenceTransaction
		extends AConcreteReferenceTransaction<UniqueConcreteReferenceBase> {

		/**
		 * Constructor.
		 *
		 * @param base The base of the version (see {@link #base})
		 *
		 */
		public UniqueConcreteReferenceTransaction(final UniqueConcreteReferenceBase base) {
			super(base);
		}

		// javadoc inherited from super
		@Override
		public IBitmap getReferencingRows(final IStorePartitionView ownerPartition, final List<int[]> targetPoints) {
			// As with versions, the partition check runs only with assertions enabled.
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final IUniqueRecordIndex index = ownerPartition.getUniqueIndexes()[base.ownerIndexPosition];
			// The transaction passes the base's mapping size at call time instead of a captured
			// value.
			return UniqueConcreteReferenceBase.getReferencingRows(
					index,
					targetPoints,
					base.targetReadPositions,
					base.mappingSize);
		}
	}

}
