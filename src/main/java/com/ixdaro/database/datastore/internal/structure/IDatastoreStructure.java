package com.ixdaro.database.datastore.internal.structure;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Structure of a datastore: its stores, their dictionaries and the joins between them.
 */
public interface IDatastoreStructure {

  /**
   * Returns whether the field of the store uses a dictionary or not.
   *
   * @param store The store.
   * @param field The field.
   *
   * @return A boolean
   */
  boolean hasDictionary(String store, String field);

  /**
   * Get all the tables of the structure.
   *
   * @return A set with all the store names.
   */
  Set<String> getStoreNames();

  /**
   * Run an action on each store of the datastore.
   *
   * @param action The action to execute on each store. The processed store is given in parameter.
   */
  void forEachStoreFromTarget(Consumer<String> action);

  /**
   * Get the target field of a given field by going through the joins.
   *
   * @param field The field.
   *
   * @return The target field.
   */
  StoreField getTargetField(ReachableField field);

  /**
   * Get the primary key fields of a given store.
   *
   * @param store The store.
   *
   * @return The primary key fields of the store.
   */
  List<String> getKeyFields(String store);

  /**
   * Get the fields of a given store, without taking any order into account.
   *
   * @param store The store.
   *
   * @return The set of the store's fields as {@link Set}
   */
  Set<String> getUnorderedFields(String store);

  /**
   * Get the NUMA selector of the given store.
   *
   * @param store The store.
   *
   * @return The NUMA selector of the store.
   */
  Optional<INumaSelectorDescription> getNumaSelectorDescription(String store);

  /**
   * Get the partitioning of the given store.
   *
   * @param store The store.
   *
   * @return The partitioning of the store.
   */
  Optional<IPartitioningDescription> getPartitioningDescription(String store);

  /**
   * Edit this structure.
   *
   * @return The updater.
   *
   * @see #toDescription()
   */
  IDatastoreSchemaUpdater edit();

  /**
   * Convert this structure to a description.
   * <p>
   * To perform modifications, use {@link #edit()}.
   *
   * @return The newly created datastore structure description.
   */
  IDatastoreSchemaDescription toDescription();

}
