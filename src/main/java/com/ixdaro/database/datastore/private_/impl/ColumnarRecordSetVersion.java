/*
 * Gives a single epoch's view of a columnar record set. Every read, scan and search goes to the
 * base with this version's epoch id and row count size. findRowsFromVersion reads the per-row
 * version longs chunk by chunk and tells a partition update which rows were deleted or added since
 * a previous version. Squashing frees rows through the base, and rewriting builds a new version on
 * the base that the rewrite context supplies.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IInternalRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Set;
import java.util.function.Consumer;

public class ColumnarRecordSetVersion
		extends ARecordSetVersion<ColumnarRecordSetVersion, ColumnarRecordSet, ColumnarRecordSetTransaction> {

	public ColumnarRecordSetVersion(ColumnarRecordSet base, int size, IEpoch epoch) {
		super(base, size, epoch);
	}

	@Override
	public boolean exists(int row) {
		return base.exists(row, getEpochId(), size);
	}

	@Override
	public int getNextValidRow(int row) {
		return base.getNextValidRow(row, getEpochId(), size);
	}

	@Override
	public int getPreviousValidRow(int row) {
		return base.getPreviousValidRow(row, getEpochId(), size);
	}

	@Override
	public void scan(final IRecordProcedure procedure) {
		// The -1 sits in the argument slot where scanNonNull passes its selected field index.
		base.scan(this.getEpochId(), this.size, procedure, -1);
	}

	@Override
	public void scan(IRecordProcedure procedure, IBitmap filteredRows) {
		base.scan(getEpochId(), this.size, procedure, filteredRows, -1);
	}

	@Override
	public void scanNonNull(
			final IRecordProcedure procedure,
			final int selectedField,
			IBitmap filteredRows) {
		base.scan(this.getEpochId(), this.size, procedure, filteredRows, selectedField);
	}

	@Override
	public void findRowsFromVersion(
			final long previousEpoch,
			final IStorePartitionVersion previousVersion,
			final IStorePartitionUpdate partitionUpdate) {
		// A previous version on a different base cannot be compared row by row, so every row alive
		// at the target is reported as added. A null previous version takes the no-drop path with
		// a previous size of zero.
		if (previousVersion != null && previousVersion.getRecords().getBase() != this.getBase()) {
			findRowsFromVersionWithDrops(partitionUpdate);
		} else {
			findRowsFromVersionNoDrops(previousEpoch, previousVersion, partitionUpdate);
		}
	}

	private void findRowsFromVersionNoDrops(
			final long previousEpoch,
			final IStorePartitionVersion previousVersion,
			final IStorePartitionUpdate partitionUpdate) {
		final ColumnarRecordSet base = getBase();
		final IChunkLong[] rowVersions = base.version;
		final long targetVersion = this.getEpochId();
		// A deleted row holds the bitwise complement of an epoch, which is a negative value, so
		// complements bound the deletion ranges. Since ~x is -x-1, a target of 8 gives -9.
		final long deletedBeforeTarget = ~targetVersion;
		final long deletedBeforePrevious = ~previousEpoch;

		final int nbChunks = base.getNumChunks();

		final int previousSize = previousVersion != null ? previousVersion.getRecords().size() : 0;
		// Only row indices below previousSize exist in the previous version, so only those can
		// have been deleted since then; higher indices are new rows.
		assert previousSize <= this.size;

		int row = 0;
		int chunkNum = 0;
		int rowInChunk = 0;
		for (; chunkNum < nbChunks; chunkNum++) {
			final int nbRowsInChunk = rowVersions[chunkNum].capacity();
			for (rowInChunk = 0; rowInChunk < nbRowsInChunk && row < previousSize; /* incremented manually */) {
				final long rowVersion = rowVersions[chunkNum].readLong(rowInChunk);

				// With previous epoch 5 and target 8 the range is [-9, -6). It holds ~6, ~7 and
				// ~8, the deletions at epochs 6 to 8, but not ~5 or anything earlier.
				if (deletedBeforeTarget <= rowVersion && rowVersion < deletedBeforePrevious) {
					// deleted between previous and target
					partitionUpdate.recordDeleted(row);
				}

				rowInChunk++;
				row++;
			}
			// Breaking here keeps chunkNum and rowInChunk on the first new row, which may sit at
			// the end of a chunk, so the second loop resumes there instead of rescanning. With
			// previousSize 0 the loop stops at chunk 0, slot 0.
			if (row == previousSize) {
				break;
			}
		}
		// rowInChunk is the first row to check in its chunk

		for (; row < this.size && chunkNum < nbChunks; chunkNum++) {
			final int nbRowsInChunk = rowVersions[chunkNum].capacity();
			for (; rowInChunk < nbRowsInChunk && row < this.size; /* incremented manually */) {
				// With target 8, ~8 is -9. A value of ~9 (-10) counts as added, while ~8 does not.
				final long rowVersion = rowVersions[chunkNum].readLong(rowInChunk);

				// new record that is not deleted, or only deleted after the target
				if (rowVersion > 0 || rowVersion < deletedBeforeTarget) {
					partitionUpdate.recordAdded(row);
				}

				rowInChunk++;
				row++;
			}
			// Only the first chunk of this loop starts mid-chunk; later chunks are read from slot
			// 0.
			rowInChunk = 0;
		}
	}

	private void findRowsFromVersionWithDrops(final IStorePartitionUpdate partitionUpdate) {
		final ColumnarRecordSet base = getBase();
		final IChunkLong[] rowVersions = base.version;
		final long targetVersion = this.getEpochId();
		final long targetVersionDeleted = ~targetVersion;

		final int nbChunks = this.base.getNumChunks();

		int row = 0;
		for (int i = 0; i < nbChunks; i++) {
			final int nbRowsInChunk = rowVersions[i].capacity();
			for (int j = 0; j < nbRowsInChunk && row < this.size; j++) {
				final long rowVersion = rowVersions[i].readLong(j);

				// This is the same test as the new-row check in the no-drop path, applied here to
				// every row below size because no previous base can be matched.
				if (rowVersion > 0 || rowVersion < targetVersionDeleted) {
					partitionUpdate.recordAdded(row);
				}
				row++;
			}
		}
	}

	@Override
	public IBitmap findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final IBitmap filter,
			int limit) {
		return base.findRowsEqualTo(
				fieldIndex,
				value,
				limit,
				this.size,
				filter,
				this.getEpochId());
	}

	@Override
	public void findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final IBitmap filter,
			final IBitmap result) {
		base.findRowsEqualTo(fieldIndex, value, filter, result);
	}

	@Override
	public IBitmap findRowsInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IBitmap filter,
			int limit) {
		return base.findRowsInSet(
				fieldIndex,
				values,
				limit,
				this.size,
				filter,
				this.getEpochId());
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return base.getRecordFormat();
	}

	@Override
	public void squash(
			final IInternalRecordSetVersion versionBefore,
			final Set<IInternalRecordSetVersion> forcefullyDiscardedVersions) {
		// When the earlier version lives on another base, that base frees every row created after
		// it. This base then frees its unreachable rows with no earlier version to take into
		// account.
		if (null != versionBefore && versionBefore.getBase() != base) {
			versionBefore.squashAllAfter();
			base.freeUnreachableRows(null, this);
		} else {
			base.freeUnreachableRows(versionBefore, this);
		}
	}

	@Override
	public void squashAllAfter() {
		// Just free all rows added in this version and in next ones
		base.freeAllRowsCreatedAfter(this);
	}

	@Override
	public void markAsDiscarded() {
		// Do nothing
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return base.getMemoryStatistic(this, blockIdsCollector);
	}

	@Override
	public IInternalRecordSetVersion rewrite(
			IEpoch newEpoch,
			IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		final ColumnarRecordSet newBase = rewriteContext.getRewrittenBase(base);
		// The new version keeps the same row count but points to the rewritten base and the new
		// epoch.
		return new ColumnarRecordSetVersion(newBase, size, newEpoch);
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		// Only the base is reported, because size and epoch are held by the version itself.
		baseConsumer.accept(base);
	}

}
