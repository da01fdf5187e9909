/*
 * Rebuilds one secondary index, chosen by position, for each store partition version being
 * rewritten. For each version it takes the index from the rewritten partition base and opens its
 * transaction. It clears that transaction with deindexAll, then indexes every row of the version's
 * records through a reader positioned on the new base. Finally it commits at the rewritten epoch
 * and records the resulting index version as a sub-version of the partition version.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndexVersion;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionKeys;
import com.ixdaro.database.datastore.private_.structure.impl.VersionRecorderVisitor;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.records.internal.IRecordSetReader;

import java.util.List;

/**
 * {@link VersionRecorderVisitor} operation responsible for initializing/updating the secondary index of a store partition.
 *
 */
public class InitializeSecondaryIndexOperation extends VersionRecorderVisitor.ARewriteVersionOperation {

	/**
	 * Index position.
	 */
	protected final int indexPosition;

	/**
	 * Constructor.
	 *
	 * @param indexPosition  Index position
	 * @param versionContext The version context to use to be used
	 */
	public InitializeSecondaryIndexOperation(int indexPosition, IVersionTreeRewriting.IVersionRewriteContext versionContext) {
		super(versionContext);
		this.indexPosition = indexPosition;
	}

	@Override
	@SuppressWarnings("resource")
	public void rewrite(List<? extends IInternalStorePartitionVersion> partitionVersions) {
		// Versions are handled one at a time, and each finishes its own commit and recording
		// before the next one starts.
		for (IInternalStorePartitionVersion partitionVersion : partitionVersions) {
			// get new index to initialize
			final StorePartitionBase newPartitionBase = this.versionContext
				.getRewrittenBase(partitionVersion.getBase());
			// indexPosition is used directly as the array index, so it must be a valid position in
			// the rewritten base's secondary index array.
			final IMultiVersionSecondaryRecordIndex mvIndex = newPartitionBase
				.getContent()
				.getSecondaryIndexes()[this.indexPosition];
			final ISecondaryRecordIndexTransaction indexTransaction = mvIndex.getOrCreateTransaction();

			// initialize index transaction
			indexTransaction.deindexAll();
			// The reader is bound to the rewritten base, while the rows come from scanning the old
			// version's records, so both must use the same row numbers.
			final IRecordSetReader recordReader = this.getRecordSetReaderOnNewBase(partitionVersion);
			partitionVersion.getRecords().scan((row, ignored) -> {
				// The same reader is moved to each row in turn before being passed to the index,
				// so it reflects only the current row during that call.
				recordReader.setRow(row);
				indexTransaction.index(recordReader, row);
				return true;
			});

			// commit transaction
			final IEpoch newEpoch = this.versionContext.getRewrittenEpoch(partitionVersion.getEpoch());
			// The index version is committed at the epoch the context maps the partition version's
			// epoch to, which keeps the two aligned in the rewritten tree.
			final ISecondaryRecordIndexVersion newIndexVersion = mvIndex.commit(newEpoch);
			// The SecondaryIndexKey built from the position lets the index version be found under
			// its partition version.
			this.versionContext.recordSubVersion(
				newIndexVersion,
				partitionVersion,
				new DatastoreVersionKeys.SecondaryIndexKey(this.indexPosition)
			);
		}
	}
}
