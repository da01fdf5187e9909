package com.ixdaro.database.datastore.private_.reference;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.function.BiConsumer;

/**
 * Part of a reference that is shared among all versions.
 */
public interface IConcreteReferenceBase {

  /**
   * @return the metadata associated to the reference's definition
   */
  IReferenceMetadata getMetadata();

  /**
   * @return the owner partition id
   */
  int getOwnerPartitionId();

  /**
   * @return the target partition id
   */
  int getTargetPartitionId();

  /**
   * @return the position of the target index in the target store
   */
  int getTargetIndexPosition();

  /**
   * @param callback            the action to perform with the current reference base and the new one
   * @param newMetadata         the metadata of the new concrete reference
   * @param newOwnerStoreMetadata the metadata of the new owner store
   * @return a cloned instance with the new metadata
   */
  IConcreteReferenceBase spawnWithNewMetadata(
    BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> callback,
    IReferenceMetadata newMetadata,
    IStoreMetadata newOwnerStoreMetadata
  );

  /**
   * @param writableDictionary the dictionary to use instead of the current one in this instance's mapper
   * @return a dictionary-specific instance of this
   */
  IConcreteReferenceBase spawnWithNewTargetIndexDictionary(
    final IWritableDictionary<?> writableDictionary
  );

}
