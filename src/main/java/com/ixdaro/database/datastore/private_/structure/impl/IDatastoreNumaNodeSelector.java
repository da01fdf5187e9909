package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;

import gnu.trove.map.TIntIntMap;

/**
 * NUMA node selector that can be compared with another selector through a field mapping, and that
 * reports how many nodes it spreads partitions over.
 */
public interface IDatastoreNumaNodeSelector extends INumaNodeSelector {

  /**
   * Tells if this {@link IDatastoreNumaNodeSelector} is implied by another {@link
   * IDatastoreNumaNodeSelector}.
   *
   * @param other the other selector
   * @param fieldMapping a mapping between this selector fields to the other selector fields
   * @return {@code true} if this selector is implied by the other, {@code false} if not.
   */
  boolean isImpliedBy(IDatastoreNumaNodeSelector other, TIntIntMap fieldMapping);

  /**
   * Returns the number of node in this {@link IDatastoreNumaNodeSelector}. If unknown, {@link
   * Integer#MAX_VALUE} must be returned.
   *
   * @return the number of node in this {@link IDatastoreNumaNodeSelector}
   */
  int getCardinality();
}
