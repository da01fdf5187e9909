package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.map.TIntIntMap;

/**
 * Implementations of {@link IRecordSetFactory} for {@link ColumnarRecordSet}s.
 *
 */
public class ColumnarRecordSetFactory extends ARecordSetFactory {

	/** The partitioning to instantiate. */
	protected final IPartitioning storePartitioning;

	/** The name of the store. */
	protected final String storeName;

	/**
	 * Constructor.
	 *
	 * @param partitioning Partitioning to instantiate.
	 * @param recordFormat The record format
	 * @param chunkSize The chunk size to instantiate
	 * @param allocationSettings Custom memory allocation settings to instantiate
	 * @param storeName The name of the store
	 */
	public ColumnarRecordSetFactory(
			IPartitioning partitioning,
			IRecordFormat recordFormat,
			int chunkSize,
			IAllocationSettings[] allocationSettings,
			String storeName) {
		super(recordFormat, chunkSize, allocationSettings);
		this.storePartitioning = partitioning;
		this.storeName = storeName;
	}

	/**
	 * Each partition gets its own ColumnarRecordSet, wrapped in a multi-version controller. All
	 * partitions share the format, chunk size and allocation settings.
	 */
	@Override
	public MultiVersionColumnarRecordSet create(int partitionId) {
		return createMultiVersionController(
				new ColumnarRecordSet(
						this.recordFormat,
						this.chunkSize,
						this.allocationSettings,
						getSingleValueFieldMap(partitionId),
						this.storeName,
						partitionId)
		);
	}

	/**
	 * Creates the single value field map.
	 *
	 * @param partitionId The ID of the partition to instantiate
	 * @return the map containing the single value for each partitioned field.
	 */
	protected TIntIntMap getSingleValueFieldMap(int partitionId) {
		// The map is derived from the store partitioning and the partition id, so each partition's
		// record set receives the values fixed for its partitioned fields.
		return PartitioningUtil.getPartitionedByValueMap(this.storePartitioning, partitionId);
	}

	/**
	 * Creates multiversion columnar record set for the base.
	 *
	 * @param base The base
	 * @return the multiversion record set
	 */
	protected MultiVersionColumnarRecordSet createMultiVersionController(ColumnarRecordSet base) {
		// Subclasses can override this to wrap the base in a different multi-version controller.
		return new MultiVersionColumnarRecordSet(base);
	}
}
