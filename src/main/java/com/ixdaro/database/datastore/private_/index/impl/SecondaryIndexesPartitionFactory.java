package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;

import java.util.List;

/**
 * {@link APartitionIndexesFactory} for {@link IMultiVersionSecondaryRecordIndex}.
 *
 * @see APartitionIndexesFactory
 */
public class SecondaryIndexesPartitionFactory
    extends APartitionIndexesFactory<IMultiVersionSecondaryRecordIndex> {

  /**
   * Constructor.
   *
   * @param subFactories the factories to create each index
   */
  public SecondaryIndexesPartitionFactory(List<SecondaryIndexPartitionFactory> subFactories) {
    super(subFactories);
  }

  @Override
  protected IMultiVersionSecondaryRecordIndex[] createContentArray() {
    // One slot per sub factory; every slot starts null.
    return new IMultiVersionSecondaryRecordIndex[size()];
  }
}
