/*
 * Builds secondary concrete references. The base factory supplies the reference metadata and a
 * mapper for the target partition. create combines these with the owner store metadata, both
 * partition ids and the epoch into a MultiVersionSecondaryConcreteReference.
 */
package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Implementation of {@link AConcreteReferenceFactory} for the secondary concrete references.
 *
 */
public class SecondaryConcreteReferenceFactory extends AConcreteReferenceFactory {

  /**
   * Passes the metadata and dictionary factory to the base class, which createMapper relies on.
   */
  public SecondaryConcreteReferenceFactory(
      IReferenceMetadata metadata,
      IPartitionDictionaryFactory dictionaryFactory) {
    super(metadata, dictionaryFactory);
  }

  @Override
  public IMultiVersionConcreteReference create(
      IStoreMetadata ownerMetadata,
      int ownerPartitionId,
      int targetPartitionId,
      IEpoch epoch) {
    // Only the target partition id is used to build the mapper; the owner partition id goes
    // straight to the reference.
    return new MultiVersionSecondaryConcreteReference(
        metadata,
        ownerMetadata,
        ownerPartitionId,
        targetPartitionId,
        createMapper(targetPartitionId),
        epoch);
  }
}
