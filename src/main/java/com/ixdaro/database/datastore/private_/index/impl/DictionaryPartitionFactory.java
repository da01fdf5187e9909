package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.BufferIntegerDictionary;

/**
 * Partitioned dictionary factory implementation for {@link BufferIntegerDictionary}.
 */
public class DictionaryPartitionFactory extends APartitionDictionaryFactory {

  /** Capacity of each partition. */
  protected final int capacity;

  /**
   * Constructor.
   *
   * @param capacity Capacity of each partition.
   */
  public DictionaryPartitionFactory(final int capacity) {
    this.capacity = capacity;
  }

  @Override
  protected IWritableDictionary<?> createNewDictionary() {
    // Each call builds a fresh dictionary with the same capacity, so partitions share no
    // dictionary state.
    return new BufferIntegerDictionary(this.capacity);
  }
}
