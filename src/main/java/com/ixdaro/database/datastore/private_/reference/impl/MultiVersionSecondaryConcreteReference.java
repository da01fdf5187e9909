package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.impl.MultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.reference.IInternalConcreteReferenceVersion;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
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
 * that uses a secondary index.
 *
 */
public class MultiVersionSecondaryConcreteReference
	extends AMultiVersionConcreteReference<
		MultiVersionSecondaryConcreteReference.SecondaryConcreteReferenceBase,
		MultiVersionSecondaryConcreteReference.SecondaryConcreteReferenceTransaction,
		MultiVersionSecondaryConcreteReference.SecondaryConcreteReferenceVersion> {

	/**
	 * Creates a {@link MultiVersionSecondaryConcreteReference}.
	 *
	 * @param metadata Metadata of the reference
	 * @param ownerMetadata Metadata of the owner store
	 * @param ownerPartitionId The {@link IStorePartition#getId() identifier} of the owner store partition
	 * @param targetPartitionId The {@link IStorePartition#getId() identifier} of the target store partition
	 * @param mapper Function to map a target index value to a target partition row
	 * @param epoch The {@link IEpoch epoch} of the concrete reference
	 *
	 */
	public MultiVersionSecondaryConcreteReference(
			final IReferenceMetadata metadata,
			final IStoreMetadata ownerMetadata,
			final int ownerPartitionId,
			final int targetPartitionId,
			final ToIntFunction<int[]> mapper,
			final IEpoch epoch) {
		// The base is built before the superclass receives it. If no owner secondary index covers
		// the reference fields, the base throws IllegalStateException and no reference is created.
		super(
			new SecondaryConcreteReferenceBase(metadata, ownerMetadata, ownerPartitionId, targetPartitionId, mapper),
			epoch);
	}

	/**
	 * Constructor.
	 *
	 * @param base The base of the multi-version reference
	 * @param epoch The {@link IEpoch epoch} of the multi-version reference
	 *
	 */
	protected MultiVersionSecondaryConcreteReference(final SecondaryConcreteReferenceBase base, final IEpoch epoch) {
		super(base, epoch);
	}

	@Override
	protected SecondaryConcreteReferenceTransaction createNewTransaction() {
		// Each new transaction starts from the base this reference currently holds.
		return new SecondaryConcreteReferenceTransaction(base);
	}

	@Override
	protected SecondaryConcreteReferenceVersion createVersion(
			final IEpoch epoch,
			final SecondaryConcreteReferenceTransaction transaction) {
		// With no transaction, the version is built on this reference's own base. Otherwise it
		// takes whatever base the transaction reports, so a version always matches the transaction
		// that produced it.
		final SecondaryConcreteReferenceBase versionBase = null == transaction ? base : transaction.getBase();
		return new SecondaryConcreteReferenceVersion(epoch, versionBase);
	}

	@Override
	public MultiVersionSecondaryConcreteReference spawnWithNewMetadata(
			final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
			final IReferenceMetadata newMetadata,
			final IStoreMetadata ownerMetadata) {
		// The spawned reference restarts at the initial epoch, so existing versions are not
		// carried over. Only what the new base shares with the old one (mapper, mapping, id)
		// survives.
		return new MultiVersionSecondaryConcreteReference(
				base.spawnWithNewMetadata(baseConsumer, newMetadata, ownerMetadata),
				Epoch.INITIAL_EPOCH
		);
	}

	/**
	 * Base of a {@link MultiVersionSecondaryConcreteReference}. It is used through
	 * {@link SecondaryConcreteReferenceTransaction transactions} (
	 * {@link ITransactionConcreteReference write references}) and
	 * {@link SecondaryConcreteReferenceVersion versions} (
	 * {@link IVersionConcreteReference read references}).
	 *
	 */
	public static class SecondaryConcreteReferenceBase extends AConcreteReferenceBase {

		/** Position of the used index among owner store indexes */
		protected final int ownerIndexPosition;

		/** The position of the target field values to read from the owner store field values */
		protected final int[] targetReadPositions;

		/**
		 * Constructor.
		 *
		 * @param metadata Metadata of the reference
		 * @param ownerMetadata Metadata of the owner store
		 * @param ownerPartitionId The {@link IStorePartition#getId() identifier} of the owner store partition
		 * @param targetPartitionId The {@link IStorePartition#getId() identifier} of the target store partition
		 * @param mapper Function that maps a target index value to a target partition row
		 *
		 */
		public SecondaryConcreteReferenceBase(
				final IReferenceMetadata metadata,
				final IStoreMetadata ownerMetadata,
				final int ownerPartitionId,
				final int targetPartitionId,
				final ToIntFunction<int[]> mapper) {
			super(metadata, ownerMetadata, ownerPartitionId, targetPartitionId, mapper);

			// This position is resolved once here. The lookup throws IllegalStateException when no
			// owner secondary index covers the owner fields, so a constructed base always holds a
			// position found in the owner metadata.
			this.ownerIndexPosition = findIndexPositionInOwnerStore(metadata, ownerMetadata);
			// Both arrays are derived from the same metadata as the owner index position, so they
			// stay consistent with each other.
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
		 * @param mappingSize The (memoized) number of rows in the references
		 * @param ownerFieldsToRead fields to read from the owner store
		 *                          (to retrieve the field to use for the target point)
		 * @param ownerIndexPosition Position of the used index among owner store indexes
		 * @param targetReadPositions the position of the target field values that match
		 *                            the {@link #ownerFieldsToRead} fields
		 *
		 */
		protected SecondaryConcreteReferenceBase(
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
		 * Finds the position of the used index among owner store secondary indexes.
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
			// The supplier builds the exception, and the message that embeds the metadata, only
			// when no index matches.
			return findIndexPosition(
				ownerMetadata.getSecondaryFields(),
				metadata.getOwnerFieldPositions(),
				() -> new IllegalStateException(
						"Could not find secondary index in owner store: " + metadata));
		}

		/**
		 * Get the rows that reference a list of target points (fetches the owner index).
		 *
		 * @param index     the owner secondary index
		 * @param targetPoints     the list of target points to reference
		 * @param targetReadPositions the position of the target field values that match
		 *                            the {@link #ownerFieldsToRead} fields
		 * @param initialBitmapCapacity the initial owner row capacity
		 * @return the {@link IBitmap bitmap} of the referencing rows
		 */
		protected static IBitmap getReferencingRows(
				final ISecondaryRecordIndex index,
				final List<int[]> targetPoints,
				final int[] targetReadPositions,
				final int initialBitmapCapacity) {
			// Null and empty inputs return an empty bitmap without querying the index.
			if (targetPoints == null || targetPoints.isEmpty()) {
				return ResultMerger.createEmptyBitmap();
			}
			// The index fills this lazy wrapper directly. The capacity is only a starting size:
			// versions pass their captured mapping size and transactions pass the base's.
			final LazyObject<IClearableBitmap> referencingRows = ResultMerger.createLazyClearableBitmap(initialBitmapCapacity);

			// One buffer is reused for every point, so the index must not keep a reference to it
			// after fetchRows returns. Its length follows targetReadPositions, not the length of
			// the incoming point.
			final int[] translatedPoint = new int[targetReadPositions.length];
			for (final int[] point : targetPoints) {
				// This overwrites the whole buffer with the target values at targetReadPositions,
				// in the order the owner index expects.
				translateTargetPoint(point, translatedPoint, targetReadPositions);
				// A secondary index can return several owner rows per point. All of them go into
				// the same bitmap, so a duplicate point adds nothing new.
				index.fetchRows(translatedPoint, referencingRows);
			}
			return referencingRows.getValue();
		}

		// javadoc inherited from super
		@Override
		public SecondaryConcreteReferenceBase spawnWithNewMetadata(
				final BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> baseConsumer,
				final IReferenceMetadata newMetadata,
				final IStoreMetadata ownerMetadata) {

			// The target partition is re-derived from the new metadata, while the owner partition
			// stays the same.
			final int newTargetPartitionId =
					MultiVersionStorePartition.getTargetPartitionId(newMetadata, ownerMetadata, ownerPartitionId);
			final int newTargetIndexPosition = findIndexPositionInTargetStore(newMetadata);

			final int[] newOwnerFieldsToRead = getOwnerFieldsToRead(newMetadata);
			// This lookup can throw before the new base exists. In that case baseConsumer is never
			// called and this base is left untouched.
			final int newOwnerIndexPosition = findIndexPositionInOwnerStore(newMetadata, ownerMetadata);
			final int[] newTargetReadPositions = getTargetReadPositions(newMetadata);

			// The mapper, instanceId, mapping and mappingSize are kept as they are. The stored
			// content is unchanged; only the positions used to read it are recomputed.
			final SecondaryConcreteReferenceBase newBase =
					new SecondaryConcreteReferenceBase(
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

		@Override
		public SecondaryConcreteReferenceBase spawnWithNewTargetIndexDictionary(final IWritableDictionary<?> dictionary) {
			// A new dictionary means a new mapper, so the base gets a fresh id from ID_GENERATOR
			// instead of keeping instanceId.
			final ToIntFunction<int[]> mapper =
					AConcreteReferenceFactory.createMapper(dictionary, metadata);
			return new SecondaryConcreteReferenceBase(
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
	 * Version of a {@link MultiVersionSecondaryConcreteReference}.
	 * A version corresponds to the (immutable) state in a given {@link IEpoch epoch}.
	 *
	 */
	protected static class SecondaryConcreteReferenceVersion
		extends AConcreteReferenceVersion<
			SecondaryConcreteReferenceBase,
			SecondaryConcreteReferenceTransaction,
			SecondaryConcreteReferenceVersion> {

		/** The mapping size of the base */
		protected final int mappingSize;

		/**
		 * Constructor.
		 *
		 * @param epoch The epoch of the version
		 * @param base The base of the version
		 *
		 */
		public SecondaryConcreteReferenceVersion(final IEpoch epoch, final SecondaryConcreteReferenceBase base) {
			super(epoch, base);
			// The mapping size is captured when the version is created. Reads on this version size
			// their bitmap with this value, not with the base's current one.
			this.mappingSize = base.mappingSize;
		}

		@Override
		public IBitmap getReferencingRows(final IStorePartitionView ownerPartition, final List<int[]> targetPoints) {
			// This check runs only with assertions enabled. Otherwise a wrong partition is indexed
			// at this reference's position without any check.
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final ISecondaryRecordIndex index = ownerPartition.getSecondaryIndexes()[base.ownerIndexPosition];
			return SecondaryConcreteReferenceBase.getReferencingRows(
					index,
					targetPoints,
					base.targetReadPositions,
					this.mappingSize);
		}

		@Override
		public IInternalConcreteReferenceVersion rewrite(
				final IEpoch newEpoch,
				final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
			// Rewriting keeps the epoch-bound version kind but swaps in the base the rewrite
			// context maps the current one to.
			return new SecondaryConcreteReferenceVersion(newEpoch, rewriteContext.getRewrittenBase(base));
		}
	}

	/**
	 * Version of a {@link MultiVersionSecondaryConcreteReference}, in the context of a {@link ITransaction transaction}.
	 *
	 */
	protected static class SecondaryConcreteReferenceTransaction
		extends AConcreteReferenceTransaction<SecondaryConcreteReferenceBase> {

		/**
		 * Constructor.
		 *
		 * @param base The base of the version
		 *
		 */
		public SecondaryConcreteReferenceTransaction(final SecondaryConcreteReferenceBase base) {
			super(base);
		}

		// javadoc inherited from super
		@Override
		public IBitmap getReferencingRows(final IStorePartitionView ownerPartition, final List<int[]> targetPoints) {
			// As with versions, the partition check runs only with assertions enabled.
			assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
			final ISecondaryRecordIndex index = ownerPartition.getSecondaryIndexes()[base.ownerIndexPosition];
			// Unlike a version, the transaction reads the mapping size from the base at call time
			// instead of a captured value.
			return SecondaryConcreteReferenceBase.getReferencingRows(
					index,
					targetPoints,
					base.targetReadPositions,
					base.mappingSize);
		}
	}

}
