package com.ixdaro.tech.chunks.api.vectors;

/** Where the data of a vector is held. */
public enum AllocationType {
	/** Java heap. */
	HEAP,
	/** Off-heap (native) memory, or no memory at all. */
	DIRECT
}
