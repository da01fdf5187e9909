package com.ixdaro.tech.dictionaries.internal;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

/**
 * Factory class for dictionary objects.
 *
 */
public interface IDictionaryFactory {

  /**
   * Creates a new dictionary of given {@link IFieldType type} using given {@link
   * IAllocationSettings}. The generics type is unknown because of dictionary internal design choice:
   * it does not complicate the current users's code.
   *
   * @param fieldType Data type of the field that will be using that dictionary. It will determine
   *     the internal structure of the dictionary.
   * @param allocationSettings Input {@link IAllocationSettings}.
   * @return The new created dictionary
   */
  IWritableDictionary<?> createSingle(
      IFieldType fieldType, IAllocationSettings allocationSettings);

  /**
   * Create a dictionary to encode {@code int[]} points.
   *
   * @param compressed when true, fixed-length compressed dictionaries are created.
   * @param pointSize the size <i>n</i> of the points that will be stored in the created dictionary.
   * @return a dictionary capable of storing <i>n</i>-tuples of integers.
   */
  IWritableDictionary<?> createPointDictionary(boolean compressed, int pointSize);
}
