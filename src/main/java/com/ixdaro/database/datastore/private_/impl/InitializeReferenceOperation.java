package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.query.impl.DeltaQuery;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceVersion;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.database.datastore.private_.reference.impl.AConcreteReferenceBase;
import com.ixdaro.database.datastore.private_.reference.impl.AConcreteReferenceTransaction;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionKeys;
import com.ixdaro.database.datastore.private_.structure.impl.VersionRecorderVisitor;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.records.internal.IRecordSetReader;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link VersionRecorderVisitor} operation responsible for initializing/updating the concrete references of a store partition.
 *
 */
public class InitializeReferenceOperation extends VersionRecorderVisitor.ARewriteVersionOperation {

	/**
	 * Reference metadata.
	 */
	protected final IReferenceMetadata refMetadata;

	/**
	 * Constructor.
	 *
	 * @param refMetadata    Reference metadata
	 * @param versionContext The version context to use to be used
	 */
	public InitializeReferenceOperation(
		IReferenceMetadata refMetadata,
		IVersionTreeRewriting.IVersionRewriteContext versionContext
	) {
		super(versionContext);
		this.refMetadata = refMetadata;
	}

	@Override
	public void rewrite(List<? extends IInternalStorePartitionVersion> partitionVersions) {
		// Keyed by reference identity. It remembers the partition version last handled for each
		// concrete reference. The first version seen is fully scanned, and each later one is
		// updated from the delta against the version handled just before it. The order of
		// partitionVersions therefore matters.
		final Map<IMultiVersionConcreteReference, IStorePartitionVersion> previousVersions = new IdentityHashMap<>();
		for (IInternalStorePartitionVersion partitionVersion : partitionVersions) {
			final StorePartitionBase currentPartitionBase = this.versionContext
				.getRewrittenBase(partitionVersion.getBase());

			// get new concrete reference to initialize
			final String refName = refMetadata.getName();
			// The position comes from the rewritten metadata. It can differ from the position in
			// the old metadata, which updateReferenceTransactionWithCurrentBase uses.
			final int newRefPosition = currentPartitionBase.getMetadata().getReferencePosition(refName);
			final IMultiVersionConcreteReference mvRef = currentPartitionBase
				.getReferences()
				.get(newRefPosition);
			@SuppressWarnings("unchecked")
			final AConcreteReferenceTransaction<?> refTransaction = (AConcreteReferenceTransaction<?>) mvRef
				.getOrCreateTransaction();

			// update reference transaction with current base
			InitializeReferenceOperation.updateReferenceTransactionWithCurrentBase(
				this.versionContext,
				partitionVersion,
				refTransaction
			);

			// initialize or update reference transaction with current records
			final IStorePartitionVersion previousPartitionVersion = previousVersions.put(mvRef, partitionVersion);
			// put returns the earlier entry, so null means this is the first version handled for
			// mvRef.
			if (previousPartitionVersion == null) {
				this.initializeReference(partitionVersion, refTransaction);
			} else {
				this.updateReference(partitionVersion, previousPartitionVersion, refTransaction);
			}

			// commit transaction
			final IEpoch newEpoch = this.versionContext.getRewrittenEpoch(partitionVersion.getEpoch());
			// Commits once per partition version with the mapped epoch, then records the result
			// under the reference name.
			final IConcreteReferenceVersion newRefVersion = mvRef.commit(newEpoch);
			this.versionContext.recordSubVersion(
				newRefVersion,
				partitionVersion,
				new DatastoreVersionKeys.VersionReferenceKey(refName)
			);
		}
	}

	/**
	 * Update the concrete reference transaction with the new base of a {@link StorePartitionVersion}.
	 *
	 * @param <B>            Type of concrete reference base
	 * @param versionContext The version context to use to be used
	 * @param partitionVersion    Partition version to iterate on
	 * @param refTransaction Reference transaction to initialize/update
	 */
	protected static <B extends AConcreteReferenceBase> void updateReferenceTransactionWithCurrentBase(
		final IVersionTreeRewriting.IVersionRewriteContext versionContext,
		final IInternalStorePartitionVersion partitionVersion,
		final AConcreteReferenceTransaction<B> refTransaction
	) {
		// Check if the reference already exists
		final String refName = refTransaction.getMetadata().getName();
		// A reference absent from the old version has no old base to carry over. The transaction
		// keeps the base of mvRef.
		if (InitializeReferenceOperation.isNewReference(refName, partitionVersion)) {
			// There is no previous base to update
			return;
		}

		// Rewrite previous base if there was one
		final int previousRefPosition = partitionVersion
			.getStoreMetadata()
			.getReferencePosition(refName);
		// Looked up in the old version's own metadata, because the reference layout may have
		// changed.
		@SuppressWarnings("unchecked") final B previousRefBase = (B) partitionVersion
			.getConcreteReference(previousRefPosition)
			.getBase();
		// The old base is swapped for its rewritten counterpart before any records are applied.
		final B newRefBase = versionContext.getRewrittenBase(previousRefBase);

		refTransaction.updateBase(newRefBase);
	}

	/**
	 * Check whether a reference is new or if it existed in a given store partition.
	 *
	 * @param refName          Reference name
	 * @param partitionVersion Version to check
	 * @return {@code true} if the reference is new, {@code false} if it already existed
	 */
	protected static boolean isNewReference(
		final String refName,
		final IInternalStorePartitionVersion partitionVersion
	) {
		// Matches by name, not position, since positions can differ between the old and new
		// metadata.
		return !partitionVersion
			.getStoreMetadata()
			.getReferencesMetadata()
			.stream()
			.anyMatch(refMetadata -> refName.equals(refMetadata.getName()));
	}

	/**
	 * Initialize a reference for all the records contained by a {@link StorePartitionVersion}.
	 *
	 * @param partitionVersion Partition version to iterate on
	 * @param refTransaction Reference transaction to initialize
	 */
	protected void initializeReference(
		final IInternalStorePartitionVersion partitionVersion,
		final IConcreteReferenceTransaction refTransaction
	) {
		final IRecordSetReader recordReader = this.getRecordSetReaderOnNewBase(partitionVersion);
		partitionVersion.getRecords().scan((row, ignored) -> {
			recordReader.setRow(row);
			// Called for every row of the version, each read through the reader set up for the new
			// base.
			refTransaction.ownerUpdated(recordReader, row);
			return true;
		});
	}

	/**
	 * Update a reference using a delta query between two {@link StorePartitionVersion}.
	 *
	 * @param partitionVersion         Partition version to iterate on
	 * @param previousPartitionVersion Partition version to use to perform the query
	 * @param refTransaction           Reference transaction to update
	 */
	protected void updateReference(
		final IInternalStorePartitionVersion partitionVersion,
		final IStorePartitionVersion previousPartitionVersion,
		final IConcreteReferenceTransaction refTransaction
	) {
		final IRecordSetReader recordReader = this.getRecordSetReaderOnNewBase(partitionVersion);
		// Only rows that changed since the previous version handled for this reference are
		// visited.
		final IStorePartitionUpdate update = DeltaQuery.between(previousPartitionVersion, partitionVersion);
		update.execute(new IStorePartitionUpdate.IProcedure() {
			@Override
			public void recordAdded(final int row) {
				recordReader.setRow(row);
				refTransaction.ownerUpdated(recordReader, row);
			}

			@Override
			public void recordDeleted(final int row) {
				// nothing to do
			}

			@Override
			public void recordUpdated(final int deletedRow, final int addedRow) {
				// An update becomes a deletion followed by an addition. Deletions do nothing, so
				// only the added row reaches ownerUpdated.
				this.recordDeleted(deletedRow);
				this.recordAdded(addedRow);
			}

			@Override
			public void complete() {
				// nothing to do
			}
		});
	}
}
