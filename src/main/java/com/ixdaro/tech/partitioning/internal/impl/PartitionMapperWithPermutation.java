package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.impl.ArrayReaderWithMapping;
import com.ixdaro.tech.partitioning.internal.IPartitionMapper;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.map.TIntIntMap;

/**
 * Implementation of {@link IPartitionMapper} which wraps another {@link IPartitionMapper}
 * (or {@link IPartitioning}) and permutes the underlying {@link IPositionalReader} according to
 * a specified mapping.
 *
 */
public class PartitionMapperWithPermutation implements IPartitionMapper {

	private final IPartitionMapper underlying;
	private final TIntIntMap mapping;

	public PartitionMapperWithPermutation(IPartitionMapper underlying, TIntIntMap mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	public PartitionMapperWithPermutation(IPartitioning partitioning, TIntIntMap mapping) {
		// Adapts the partitioning to the mapper interface through its reader-based getPartitionId.
		this.underlying = partitioning::getPartitionId;
		this.mapping = mapping;
	}

	@Override
	public int getPartitionId(final IPositionalReader recordReader) {
		// A new wrapper per call, so the underlying mapper reads each position through the
		// mapping.
		return underlying.getPartitionId(new ArrayReaderWithMapping(recordReader, mapping));
	}

}
