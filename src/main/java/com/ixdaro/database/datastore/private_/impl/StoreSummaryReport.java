package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.IInternalStoreVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.tech.chunks.internal.chunkset.IChunkSet;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Value;

/**
 * DTO representing a summary of a columnar store content. This report loosely represents the memory
 * layout, though it is not exact. It is meant mostly for all sort of memory analysis/diagnostics.
 */
@Value
public class StoreSummaryReport {

	/** Underlying store name */
	protected String storeName;

	/** Number of fields in the store. */
	protected int fieldCount;

	/** Global chunk size of that store */
	protected int chunkSize;

	/** Chunk garbage collection factor. */
	protected double garbageCollectionFactor;

	/** List of partition summary reports */
	protected PartitionSummaryReport[] partitions;

	public int getPartitionCount() {
		return partitions.length;
	}

	/**
	 * Computes and returns a {@link StoreSummaryReport} for the {@code IMultiVersionStore}
	 * passed as parameter.
	 *
	 * @param store Store on which to compute the report
	 * @return A new created {@link StoreSummaryReport}
	 */
	// FIXME: should be able to compute for older versions
	public static StoreSummaryReport from(IMultiVersionStore store) {
		final IInternalStoreVersion storeVersion = store.getMostRecentVersion();
		final IStoreMetadata storeMetadata = storeVersion.getMetadata();

		final String storeName = storeMetadata.getName();
		final int fieldCount = storeMetadata.getFieldNames().size();
		final double garbageCollectionFactor = Chunks.getChunkGarbageCollectionFactor();
		final int chunkSize = store.getMetadata().getChunkSize(); // FIXME: Would retrieve the latest version!!

		// The max partition id only sizes the list; ids with no partition are skipped, so the
		// array can hold fewer entries.
		final List<PartitionSummaryReport> partitionSummaryReports = new ArrayList<>(storeVersion.getMaxPartitionId());

		storeVersion.getPartitionIds().forEach(partitionId -> {
			final IStorePartitionVersion partition = storeVersion.getPartition(partitionId);
			if (partition != null) {
				partitionSummaryReports.add(PartitionSummaryReport.from(partition, chunkSize));
			}
			// Returning true keeps iterating over the remaining partition ids.
			return true;
		});

		final PartitionSummaryReport[] partitions = partitionSummaryReports.toArray(PartitionSummaryReport[]::new);
		return new StoreSummaryReport(storeName, fieldCount, chunkSize, garbageCollectionFactor, partitions);
	}

	/** DTO representing a summary of a partition content */
	@Value
	public static class PartitionSummaryReport {

		/** Partition identifier */
		protected int partitionId;

		/** Number of chunks in partition */
		protected int chunkCount;

		/** Maximum row id valid in partition */
		protected int maxRowId;

		/** Number of "used" rows, i.e. number of rows that can be read by a transaction */
		protected int usedRows;

		/**
		 * Number of "non-written" rows. Note that this number includes rows that are not used
		 * currently but which are part of the record set, potentially used later.
		 */
		protected int nonWrittenRows;

		/** Capacity of the partition, i.e. maximum number of rows it can handle before resizing */
		protected int capacity;

		/** Garbage ratio: free rows divided by the capacity without the unused tail of the last chunk. */
		protected double garbageRatio;

		/**
		 * Computes and returns a {@link PartitionSummaryReport} for the partition version passed as
		 * parameter.
		 *
		 * @param partition A partition version to use to compute the report
		 * @param chunkSize Chunk size of the underlying store
		 * @return A newly created {@link PartitionSummaryReport}
		 */
		public static PartitionSummaryReport from(IStorePartitionVersion partition, int chunkSize) {
			final IRecordSetVersion columnarRecordSetVersion = partition.getRecords();
			final IRecordSetBase base = columnarRecordSetVersion.getBase();

			final int partitionId = partition.getPartitionId();

			final int recordSetSize = columnarRecordSetVersion.size();

			// Highest row id of the record set (valid & invalid rows)
			final int maxRowId = recordSetSize - 1;
			// Number of valid rows
			final int rowCount = columnarRecordSetVersion.computeNumValidRows();
			final int freeRows = base.getFreeRows();

			final ChunkSet[] chunkSets = ((ColumnarRecordSet) base).unsafeGetChunks();
			final Map<Boolean, List<ChunkSet>> deadChunkSets = Arrays.stream(chunkSets)
					.collect(Collectors.partitioningBy(IChunkSet::isDead));

			// Only the alive chunk sets are counted
			final int chunkCount = deadChunkSets.get(/* alive */false)
					.stream()
					.mapToInt(it -> it.getChunks().length)
					.sum();

			final int capacity = deadChunkSets.get(/* alive */false)
					.stream()
					.mapToInt(ChunkSet::getPhysicalChunkSize)
					.sum();

			// Requires at least one chunk set; an empty array throws here.
			final ChunkSet lastChunk = chunkSets[chunkSets.length - 1];
			// Remove the unused tail of the last chunk from the capacity
			final int correctedCapacity =
					lastChunk.isDead() || lastChunk.isSparseChunkSet() ? capacity : (capacity - Math.floorMod(
							-maxRowId - 1,
							chunkSize));
			// Double division: a corrected capacity of 0 gives NaN (no free rows) or Infinity
			// instead of throwing.
			final double garbageRatio = (double) freeRows / correctedCapacity;
			// The report keeps the uncorrected capacity. freeRows fills the nonWrittenRows field.
			return new PartitionSummaryReport(partitionId,
					chunkCount,
					maxRowId,
					rowCount,
					freeRows,
					capacity,
					garbageRatio);
		}
	}

}
