/*
 * Provides helpers and two NUMA node selectors that map a partition id to a node.
 * IdentityNumaNodeSelector uses the partition id itself as the node. InducedNumaNodeSelector
 * converts an owner partition id into a target partitioning's id and then asks a target selector.
 * When checking whether one selector is implied by another, the helpers invert and compose the
 * int-to-int field mappings between partitionings.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.map.TIntIntMap;

import lombok.EqualsAndHashCode;
import lombok.ToString;

public class NumaNodeUtil {

  private NumaNodeUtil() {
    // do nothing
  }

  /**
   * Swaps keys and values, so {1→4, 2→6} becomes {4→1, 6→2}.
   */
  protected static TIntIntMap reverseFieldMapping(final TIntIntMap mapping) {
    return new QIntIntHashMap(mapping.values(), mapping.keys());
  }

  /**
   * Composes a→b with b→c into a→c and drops any a whose b has no entry: {0→2, 1→5} with {2→7}
   * yields {0→7}. The lambda returns true so every entry is visited.
   */
  protected static TIntIntMap mergeFieldMapping(
      final TIntIntMap atobMapping, final TIntIntMap btocMapping) {
    final TIntIntMap mergedMapping = new QIntIntHashMap();
    atobMapping.forEachEntry(
        (a, b) -> {
          if (btocMapping.containsKey(b)) {
            mergedMapping.put(a, btocMapping.get(b));
          }
          return true;
        });
    return mergedMapping;
  }

  public static class InducedNumaNodeSelector implements IDatastoreNumaNodeSelector {
    protected final IDatastoreNumaNodeSelector targetSelector;
    protected final IPartitioning owner;
    protected final IPartitioning target;
    protected final TIntIntMap mapping;

    public InducedNumaNodeSelector(
        final IDatastoreNumaNodeSelector targetSelector,
        final IPartitioning owner,
        final IPartitioning target,
        final TIntIntMap mapping) {
      this.targetSelector = targetSelector;
      this.owner = owner;
      this.target = target;
      this.mapping = mapping;
    }

    @Override
    public int getNumaNode(final int partitionId) {
      // Translates the owner's partition id into the target partitioning's id through the field
      // mapping, then lets the target selector pick the node.
      return this.targetSelector.getNumaNode(
          this.target.getPartitionId(this.owner, this.mapping, partitionId));
    }

    @Override
    public boolean isImpliedBy(
        final IDatastoreNumaNodeSelector other, final TIntIntMap fieldMapping) {
      // The caller's mapping is composed with this.mapping (owner to target fields): its values
      // are looked up as owner fields and replaced by target fields before the target selector
      // decides.
      return this.targetSelector.isImpliedBy(
          other, NumaNodeUtil.mergeFieldMapping(fieldMapping, this.mapping));
    }

    @Override
    public int getCardinality() {
      return this.targetSelector.getCardinality();
    }

    @Override
    public String toString() {
      return "InducedNumaNodeSelector [targetSelector="
          + this.targetSelector
          + ", owner="
          + this.owner
          + ", target="
          + this.target
          + ", mapping="
          + this.mapping
          + "]";
    }
  }

  /**
   * Equality and hash code depend only on the underlying partitioning.
   */
  @EqualsAndHashCode
  @ToString
  public static class IdentityNumaNodeSelector implements IDatastoreNumaNodeSelector {
    protected final IPartitioning underlying;

    public IdentityNumaNodeSelector(final IPartitioning underlying) {
      this.underlying = underlying;
    }

    @Override
    public int getNumaNode(final int partitionId) {
      // The node is the partition id itself, so partition 3 goes to node 3.
      return partitionId;
    }

    @Override
    public boolean isImpliedBy(
        final IDatastoreNumaNodeSelector other, final TIntIntMap fieldMapping) {
      // Only identity and induced selectors can imply this one, and any other type returns false.
      // For an induced selector, the check runs against its target partitioning, using its mapping
      // reversed (target to owner fields) and then composed with fieldMapping.
      if (other instanceof IdentityNumaNodeSelector) {
        final IdentityNumaNodeSelector identityNumaNodeSelector = (IdentityNumaNodeSelector) other;
        return this.underlying.isImpliedBy(identityNumaNodeSelector.underlying, fieldMapping);
      }
      if (other instanceof InducedNumaNodeSelector) {
        final InducedNumaNodeSelector inducedNumaNodeSelector = (InducedNumaNodeSelector) other;
        return this.underlying.isImpliedBy(
            inducedNumaNodeSelector.target,
            NumaNodeUtil.mergeFieldMapping(
                NumaNodeUtil.reverseFieldMapping(inducedNumaNodeSelector.mapping), fieldMapping));
      }
      return false;
    }

    @Override
    public int getCardinality() {
      // -999 from the partitioning is reported as Integer.MAX_VALUE, the value the interface
      // contract asks for when the count is unknown; any other count passes through unchanged.
      return this.underlying.getCardinality() == -999
          ? Integer.MAX_VALUE
          : this.underlying.getCardinality();
    }
  }
}
