/*
 * Rebuilds one unique index, chosen by position, for each store partition version being rewritten,
 * rejecting data that breaks uniqueness. For each version it opens the index transaction on the
 * rewritten base, clears it, and indexes every row through a reader on the new base. If indexing
 * reports an earlier row with the same key, a KeyConstraintViolationException is raised. Any
 * IxdaRoRuntimeException from the scan becomes an IllegalArgumentException that names the unique
 * fields and the store. When a version's scan succeeds, its index is committed at the rewritten
 * epoch and recorded as a sub-version.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.record.KeyConstraintViolationException;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.description.impl.KeyEventContext;
import com.ixdaro.database.datastore.private_.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionKeys;
import com.ixdaro.database.datastore.private_.structure.impl.VersionRecorderVisitor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.records.internal.IRecordSetReader;

import java.util.Arrays;
import java.util.List;

/**
 * {@link VersionRecorderVisitor} operation responsible for initializing/updating
 * the unique index of a store partition.
 *
 */
public class InitializeUniqueIndexOperation extends VersionRecorderVisitor.ARewriteVersionOperation {

	/**
	 * Index position.
	 */
	private final int indexPosition;

	/**
	 * Constructor.
	 *
	 * @param indexPosition  Index position
	 * @param versionContext The version context to use to be used
	 */
	public InitializeUniqueIndexOperation(int indexPosition, IVersionTreeRewriting.IVersionRewriteContext versionContext) {
		super(versionContext);
		this.indexPosition = indexPosition;
	}

	@Override
	@SuppressWarnings("resource")
	public void rewrite(List<? extends IInternalStorePartitionVersion> partitionVersions) {
		for (IInternalStorePartitionVersion partitionVersion : partitionVersions) {
			// get new index to initialize
			final StorePartitionBase newPartitionBase = this.versionContext
				.getRewrittenBase(partitionVersion.getBase());
			// The metadata of the rewritten base supplies the unique field lists, the store name
			// and the field names used in the error messages below.
			final IStoreMetadata storeMetadata = newPartitionBase.getMetadata();
			final IMultiVersionUniqueRecordIndex mvIndex = newPartitionBase
				.getContent()
				.getUniqueIndexes()[this.indexPosition];
			final IUniqueRecordIndexTransaction indexTransaction = mvIndex.getOrCreateTransaction();

			// initialize index transaction
			indexTransaction.deindexAll();
			// The reader is on the new base; the rows and scannedRecord come from the old
			// version's records.
			final IRecordSetReader recordReader = this.getRecordSetReaderOnNewBase(partitionVersion);
			try {
				partitionVersion.getRecords().scan((row, scannedRecord) -> {
					recordReader.setRow(row);
					// The return value is compared against Integer.MAX_VALUE, which marks "no
					// earlier row". Any other value is treated as the row that already holds the
					// same key.
					final int previousRow = indexTransaction.index(recordReader, row);
					// For example, if rows 3 and 7 share a key, indexing row 3 gives
					// Integer.MAX_VALUE and passes. Indexing row 7 gives 3, and the exception is
					// built from record 7 and the record read back at row 3.
					if (previousRow != Integer.MAX_VALUE) {
						// The unique fields are looked up only on this failure path, so a clean
						// scan does no extra work.
						final int[] uniqueFields1 = storeMetadata.getUniqueFields()[this.indexPosition].toArray();
						throw new KeyConstraintViolationException(
								scannedRecord,
								partitionVersion.getRecords().read(previousRow),
								new KeyEventContext(
										storeMetadata,
										partitionVersion.getPartitionId(),
										newPartitionBase.getStoreInternals().getDictionaryProvider()),
								uniqueFields1);
					}
					return true;
				});
			} catch (final IxdaRoRuntimeException e) {
				// Maps each unique field index to its name in the store's record format, so the
				// message lists readable field names.
				final int[] uniqueFields = storeMetadata.getUniqueFields()[this.indexPosition].toArray();
				final String[] fieldNames = new String[uniqueFields.length];
				for (int i = 0; i < uniqueFields.length; i++) {
					fieldNames[i] = storeMetadata.getStoreFormat().getRecordFormat().getFieldName(uniqueFields[i]);
				}
				// The caught exception is kept as the cause, so the details of the duplicate
				// records remain available.
				throw new IllegalArgumentException(
						"Could not add an unique index on fields "
								+ Arrays.toString(fieldNames)
								+ ": the store "
								+ storeMetadata.getName()
								+ " contains records that share the same values on the given fields.",
						e);
			}

			// commit transaction
			final IEpoch newEpoch = this.versionContext.getRewrittenEpoch(partitionVersion.getEpoch());
			// Reached only when the scan finished without an exception. Versions processed in
			// earlier iterations are already committed and recorded by the time a later one fails.
			final IInternalUniqueRecordIndexVersion newIndexVersion = mvIndex.commit(newEpoch);
			// The UniqueIndexKey built from the position lets this index version be found under
			// its partition version.
			this.versionContext.recordSubVersion(
				newIndexVersion,
				partitionVersion,
				new DatastoreVersionKeys.UniqueIndexKey(this.indexPosition)
			);
		}
	}
}
