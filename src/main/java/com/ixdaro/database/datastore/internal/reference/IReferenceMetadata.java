package com.ixdaro.database.datastore.internal.reference;

import com.ixdaro.database.datastore.internal.IStoreMetadata;

import java.io.Serializable;
import java.util.List;

/**
 * Descriptor of a reference, provided in the last {@link com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata
 * datastore schema}.
 *
 * @see IReference
 */
public interface IReferenceMetadata extends Serializable {

  /**
   * @return The name of the reference. Note that this name is only significant at the API level.
   *     Indeed it does not identify an internal / concrete reference, but a reference defined as a
   *     {@link ReferenceDescription} or through a join in a {@link StoreDescription}. It is only a
   *     user-friendly handle to reference a {@link IReference}.
   * @see ILocation
   */
  String getName();

  /**
   * @return The name of the store which contains the {@link #getOwnerFieldPositions() reference
   *     fields}.
   */
  String getOwnerStoreName();

  /**
   * @return The name of the store which contains the {@link #getTargetFieldPositions() referenced
   *     fields}.
   */
  String getTargetStoreName();

  /**
   * @return The names of the {@link StoreFieldDescription fields} in {@link #getOwnerStoreName()
   *     the owner store}.
   */
  List<String> getOwnerFieldNames();

  /**
   * @return The names of the {@link StoreFieldDescription fields} in {@link #getTargetStoreName()
   *     the target store}.
   */
  List<String> getTargetFieldNames();

  /**
   * @return The indices, in the {@link IStoreRecord} of the owner store, of the {@link
   *     StoreFieldDescription fields} of the referencing end.
   */
  int[] getOwnerFieldPositions();

  /**
   * @return The indices, in the {@link IStoreRecord} of the target store, of the {@link
   *     StoreFieldDescription fields} of the referenced end.
   */
  int[] getTargetFieldPositions();

  /**
   * Returns the metadata of the target (i.e. referenced) {@link IStore}.
   *
   * @return The metadata of the target (i.e. referenced) {@link IStore}.
   */
  IStoreMetadata getTargetStoreMetadata();
}
