package com.ixdaro.tech.chunks.api;

/** How the vectors of a field are allocated. */
public interface IAllocationSettings {

	/** Small id, the same for equal settings; indexes the per-thread vector allocators. */
	int getId();

	/** {@link com.ixdaro.tech.chunks.api.types.Types} code of the vector components. */
	int getComponentType();

}
