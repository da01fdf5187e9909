package com.ixdaro.tech.numalib.internal.platform;

import com.ixdaro.tech.numalib.internal.platform.share.PlatformHelper;

/** The machine the application runs on: processors, NUMA nodes and native memory mapping. */
public interface IPlatform {

	/** The platform of this machine (possibly restricted by the allowed nodes properties). */
	IPlatform CURRENT_PLATFORM = PlatformHelper.CURRENT_PLATFORM;

	/** @return the number of processors the application may use */
	int getProcessorCount();

	/** @return the id of the processor running the current thread */
	int getCurrentProcessorId();

	/** @return the id of the current process */
	long getCurrentProcessId();

	/**
	 * @param processorId a processor id
	 * @return the NUMA node of that processor
	 */
	int getNumaNode(int processorId);

	/** @return the NUMA node of the processor running the current thread */
	int getCurrentNumaNode();

	/**
	 * Binds the current thread to the processors of a node.
	 *
	 * @param node the node, -1 to unbind
	 */
	void setNumaNode(int node);

	/** @return the number of NUMA nodes */
	int getNUMANodeCount();

	/** @return true if the NUMA placement functions of the system are available */
	boolean isNumaAvailable();

	/**
	 * @param node1 a node
	 * @param node2 another node
	 * @return the relative distance between the nodes (10 for a node to itself)
	 */
	int numaDistance(int node1, int node2);

	/**
	 * @param pointer an address
	 * @return the NUMA node holding the memory page of that address, -1 if unknown
	 */
	int getPointerNode(long pointer);

	/**
	 * Maps anonymous read/write memory.
	 *
	 * @param size the size in bytes
	 * @return the address of the memory
	 */
	long mmapAnon(long size);

	/**
	 * Unmaps memory mapped by {@link #mmapAnon(long)} or {@link #virtualAlloc(long, boolean)}.
	 *
	 * @param ptr the address
	 * @param size the size in bytes
	 */
	void munmap(long ptr, long size);

	/**
	 * Reserves address space; pages are backed by memory once committed.
	 *
	 * @param size the size in bytes
	 * @param useHugePage true to back the memory with huge pages when possible
	 * @return the address of the reserved space
	 */
	long virtualAlloc(long size, boolean useHugePage);

	/**
	 * Backs reserved pages with memory.
	 *
	 * @param ptr the address
	 * @param size the size in bytes
	 * @param useHugePage true to use huge pages when possible
	 */
	void commit(long ptr, long size, boolean useHugePage);

	/**
	 * Gives the memory of committed pages back to the system, keeping the address space.
	 *
	 * @param ptr the address
	 * @param size the size in bytes
	 */
	void decommit(long ptr, long size);

	/** @return the virtual memory still available to the process, in bytes */
	long getAvailableVirtualMemory();

	/** @return the supported page sizes in bytes, the base page size first */
	long[] getSupportedPageSizes();
}
