package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IMultiVersionRecordSet;
import com.ixdaro.database.datastore.private_.IPartitionContentFactory;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * Skeleton implementation of {@link IPartitionContentFactory} for {@link IMultiVersionRecordSet}
 * partition contents.
 *
 */
public abstract class ARecordSetFactory implements IPartitionContentFactory<IMultiVersionRecordSet> {

	/** The record format. */
	protected final IRecordFormat recordFormat;

	/** The chunk size. */
	protected final int chunkSize;

	/** chunk allocation settings. */
	protected final IAllocationSettings[] allocationSettings;

	/**
	 * Constructs a factory of {@link IMultiVersionRecordSet}s.
	 *
	 * @param recordFormat       The format of the data.
	 * @param chunkSize          The number of rows in a chunk.
	 * @param allocationSettings The chunk allocation settings.
	 */
	protected ARecordSetFactory(
			final IRecordFormat recordFormat,
			final int chunkSize,
			final IAllocationSettings[] allocationSettings) {
		// Values are kept as given: the allocation settings array is held by reference, not
		// copied, and chunkSize is not checked here.
		this.recordFormat = recordFormat;
		this.chunkSize = chunkSize;
		this.allocationSettings = allocationSettings;
	}
}
