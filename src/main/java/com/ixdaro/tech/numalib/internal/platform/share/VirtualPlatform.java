package com.ixdaro.tech.numalib.internal.platform.share;

import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.Arrays;

/**
 * {@link IPlatform} imposing a reduced subset of the NUMA nodes.
 *
 */
public class VirtualPlatform implements IPlatform {

  /** The underlying {@link IPlatform} */
  private final IPlatform underlying;
  /**
   * The array used to map Node index from the Virtual platform to the underlying one
   * virtualIndex -> actualNode
   */
  private final int[] availableNodes;

  /**
   * The array used to map Node index from the underlying platform to the virtual one
   * actualNode -> virtualIndex
   * */
  private final int[] reverseMapping;

  /** The total number of processors allowed. */
  private final int allowedProcessorCount;

  /**
   * @param underlying       The underlying {@link IPlatform}
   * @param availableNodes the nodes of the platform that can be used
   * @param allowedProcessorCount the number of processors allowed, or a non-positive value to use the underlying count
   *
   * @throws IllegalArgumentException if an available node does not exist on the platform
   */
  public VirtualPlatform(IPlatform underlying, int[] availableNodes, int allowedProcessorCount) {
    this.underlying = underlying;
    this.availableNodes = availableNodes;
    // Underlying nodes that are not allowed keep -1. Example: nodes {1,3} on a 4-node machine give
    // reverseMapping {-1,0,-1,1}.
    this.reverseMapping = new int[this.underlying.getNUMANodeCount()];
    this.allowedProcessorCount = allowedProcessorCount;
    Arrays.fill(reverseMapping, -1);
    for (int i = 0; i < this.availableNodes.length; i++) {
      int node = this.availableNodes[i];
      // A node index at or above the underlying node count is rejected here.
      if (node >= this.reverseMapping.length) {
        throw new IllegalArgumentException("The node " + node + " is not available in the current system.");
      }
      this.reverseMapping[node] = i;
    }
  }

  @Override
  public int getProcessorCount() {
    // A zero or negative limit falls back to the underlying processor count.
    return allowedProcessorCount > 0 ? allowedProcessorCount : underlying.getProcessorCount();
  }

  @Override
  public int getCurrentProcessorId() {
    return this.underlying.getCurrentProcessorId();
  }

  @Override
  public long getCurrentProcessId() {
    return this.underlying.getCurrentProcessId();
  }

  @Override
  public int getNumaNode(int processorId) {
    // This returns the virtual index, or -1 when the processor's node is not in the allowed set.
    return reverseMapping[this.underlying.getNumaNode(processorId)];
  }

  @Override
  public int getCurrentNumaNode() {
    return reverseMapping[this.underlying.getCurrentNumaNode()];
  }

  @Override
  public void setNumaNode(int node) {
    // -1 is passed through unchanged. Any other value is a virtual index and is translated to the
    // real node.
    this.underlying.setNumaNode(node == -1 ? node : availableNodes[node]);
  }

  @Override
  public int getNUMANodeCount() {
    return availableNodes.length;
  }

  @Override
  public boolean isNumaAvailable() {
    return this.underlying.isNumaAvailable();
  }

  @Override
  public int numaDistance(int node1, int node2) {
    // Both arguments are virtual indices, and each must be below getNUMANodeCount().
    return this.underlying.numaDistance(availableNodes[node1], availableNodes[node2]);
  }

  @Override
  public int getPointerNode(long pointer) {
    // This is -1 if the memory lives on a node outside the allowed set.
    return reverseMapping[this.underlying.getPointerNode(pointer)];
  }

  @Override
  public String toString() {
    return "VirtualPlatform[ Underlying platform: " + underlying + "," + System.lineSeparator() +
      " Allowed nodes: " + Arrays.toString(availableNodes) + "]";
  }

  @Override
  public long mmapAnon(long size) {
    return this.underlying.mmapAnon(size);
  }

  @Override
  public void munmap(long ptr, long size) {
    this.underlying.munmap(ptr, size);
  }

  @Override
  public long virtualAlloc(long size, boolean useHugePage) {
    return this.underlying.virtualAlloc(size, useHugePage);
  }

  @Override
  public void commit(long ptr, long size, boolean useHugePage) {
    this.underlying.commit(ptr, size, useHugePage);
  }

  @Override
  public void decommit(long ptr, long size) {
    this.underlying.decommit(ptr, size);
  }

  @Override
  public long getAvailableVirtualMemory() {
    return this.underlying.getAvailableVirtualMemory();
  }

  @Override
  public long[] getSupportedPageSizes() {
    return underlying.getSupportedPageSizes();
  }

  public IPlatform getUnderlying() {
    return underlying;
  }
}
