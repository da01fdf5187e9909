package com.ixdaro.database.datastore.private_.reference;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * A factory creating the concrete reference instances based on the same logical reference.
 */
public interface IConcreteReferenceFactory {

  /**
   * @return the metadata associated to the reference's definition
   */
  IReferenceMetadata getMetadata();

  /**
   * @param ownerStoreMetadata current metadata of the owner store
   * @param ownerPartitionId   the partition ID of the owner
   * @param targetPartitionId  the partition ID of the target
   * @param epoch              the epoch
   * @return a multi-version instance
   */
  IMultiVersionConcreteReference create(
    IStoreMetadata ownerStoreMetadata,
    final int ownerPartitionId,
    final int targetPartitionId,
    final IEpoch epoch
  );

}
