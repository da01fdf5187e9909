package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * {@link APartitionIndexFactory} for {@link IMultiVersionSecondaryRecordIndex}.
 *
 * @see APartitionIndexFactory
 */
public class SecondaryIndexPartitionFactory
    extends APartitionIndexFactory<IMultiVersionSecondaryRecordIndex> {

  /**
   * Constructor.
   *
   * @param fieldPositions the field (in the record format) for each part of the key
   * @param chunkSize the size of a chunk of the index
   */
  public SecondaryIndexPartitionFactory(
      TIntList fieldPositions,
      List<String> fieldNames,
      IPartitionDictionaryFactory dictionaryFactory,
      int chunkSize) {
    super(fieldPositions, fieldNames, dictionaryFactory, chunkSize);
  }

  /**
   * A single-field key keeps the Integer-keyed dictionary and wraps its position in a one-element
   * array.
   */
  @Override
  protected IMultiVersionSecondaryRecordIndex createSingleIndex(
      int fieldPosition,
      IWritableDictionary<Integer> dictionary,
      int chunkSize,
      List<String> fieldName) {
    return new MultiVersionSecondaryRecordIndex(
        new int[] {fieldPosition}, fieldName, dictionary, chunkSize);
  }

  @Override
  protected IMultiVersionSecondaryRecordIndex createCompositeIndex(
      int[] fieldPositions,
      IWritableDictionary<int[]> dictionary,
      int chunkSize,
      List<String> fieldNames) {
    // A composite key uses a dictionary of int[] points, one value per entry of fieldPositions, in
    // that order.
    return new MultiVersionCompositeSecondaryRecordIndex(
        fieldPositions, fieldNames, dictionary, chunkSize);
  }
}
