package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryFactory;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * Partitioned dictionary factory implementation for {@link DictionaryFactory}.
 */
@AllArgsConstructor
@ToString
public class GroupDictionaryPartitionFactory extends APartitionDictionaryFactory {

  /**
   * Whether the dictionary should be compressed. {@link DictionaryFactory#createPointDictionary(boolean,
   * int)}.
   *
   * @see DictionaryFactory#createPointDictionary(boolean, int)
   */
  protected final boolean compress;

  /**
   * The maximum size of the point. {@link DictionaryFactory#createPointDictionary(boolean, int)}.
   *
   * @see DictionaryFactory#createPointDictionary(boolean, int)
   */
  protected final int pointSize;

  @Override
  protected IWritableDictionary<?> createNewDictionary() {
    // Each call creates a new point dictionary with the same compress flag and point size.
    return new DictionaryFactory().createPointDictionary(this.compress, this.pointSize);
  }
}
