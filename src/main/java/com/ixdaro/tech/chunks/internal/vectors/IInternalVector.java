package com.ixdaro.tech.chunks.internal.vectors;

import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/** Internal view of a vector: references to its memory and memory statistics. */
public interface IInternalVector extends IVector {

	/** Takes a reference on the memory of the vector. */
	void acquireReference();

	/** Releases a reference taken by {@link #acquireReference()}. */
	void releaseReference();

	/** Frees the memory of the vector once no reference remains. */
	void collect();

	/** Where the data of the vector is held. */
	AllocationType getAllocation();

	/** Memory statistic of the vector. */
	AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector);
}
