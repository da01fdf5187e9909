/*
 * Builds unique concrete references. Its create method takes the same inputs as the secondary
 * factory's and differs only in returning a MultiVersionUniqueConcreteReference. Both rely on the
 * reference metadata and createMapper inherited from the base factory.
 */
package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Implementation of {@link AConcreteReferenceFactory} for the unique concrete references.
 *
 */
public class UniqueConcreteReferenceFactory extends AConcreteReferenceFactory {

  public UniqueConcreteReferenceFactory(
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
    // Each call to create produces a new reference for the given owner partition, target partition
    // and epoch.
    return new MultiVersionUniqueConcreteReference(
        metadata,
        ownerMetadata,
        ownerPartitionId,
        targetPartitionId,
        createMapper(targetPartitionId),
        epoch);
  }
}
