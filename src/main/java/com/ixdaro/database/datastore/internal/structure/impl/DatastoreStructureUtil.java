package com.ixdaro.database.datastore.internal.structure.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.impl.ColumnarRecordSetVersion;
import com.ixdaro.database.datastore.private_.impl.StorePartitionVersion;
import com.ixdaro.database.datastore.private_.impl.StoreVersion;
import com.ixdaro.database.datastore.private_.impl.UserRecordSetVersion;
import com.ixdaro.database.datastore.private_.impl.UserStorePartitionVersion;
import com.ixdaro.database.datastore.private_.impl.UserStoreVersion;
import com.ixdaro.database.datastore.private_.structure.impl.DatastoreStructure;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;

import java.util.Set;
import java.util.stream.Stream;

/**
 * Utilities for services operating on datastore structures.
 */
public class DatastoreStructureUtil {

  private DatastoreStructureUtil() {
    // Prevent instantiation
  }

  /**
   * Generate a default database identifier for a datastore service.
   *
   * @return the default database identifier of a datastore.
   */
  public static DatabaseId generateDatabaseId() {
    // Every call uses the same name, so all datastores built through this helper share that name.
    return DatabaseId.create("datastore");
  }

  /**
   * Convert a {@link FieldPath} into an array: the elements of its path followed by its field.
   *
   * @param fullPath The path to convert.
   *
   * @return The array.
   */
  public static String[] toPathArray(final FieldPath fullPath) {
    // For example, a path [A, B] with field f gives ["A", "B", "f"]. An empty path gives just [f].
    return Stream.concat(fullPath.getPath().asList().stream(), Stream.of(fullPath.getField()))
        .toArray(String[]::new);
  }

  /**
   * Build from a datastore schema description an updater that can be used to update the schema.
   *
   * @param datastoreDescription The datastore description used to initialize the new updater.
   * @param datastoreDictionaryProvider The dictionary provider of the datastore.
   * @param databaseId The database this description is linked to.
   *
   * @return A new updater that has the same configuration as the given description.
   */
  public static IInternalDatastoreSchemaUpdater getUpdater(
      final IDatastoreSchemaDescription datastoreDescription,
      final IDomainDictionaryProvider datastoreDictionaryProvider,
      final DatabaseId databaseId) {

    // The updater starts from a fresh, empty structure, and the whole description is replayed into
    // it.
    final var updater =
        new DatastoreStructure(datastoreDictionaryProvider, databaseId).edit();
    // Configure datastore schema
    datastoreDescription.getTables().forEach(updater::addStore);
    // Stores are added before joins, so every store a join names already exists when the join is
    // added.
    datastoreDescription.getJoins().forEach(updater::addJoin);
    // Make each field of a group share the dictionary of the group's first field
    for (final Set<StoreField> storeFields : datastoreDescription.getDictionaryGroups()) {
      // The reduce runs only for its side effect, and its result is discarded. A group {a, b, c}
      // leads to useSameDictionary(a, b), then (a, c). A group of one field, or an empty group,
      // makes no call. Which field counts as "first" follows the set's iteration order.
      storeFields.stream().reduce((storeField1, storeField2) -> {
        updater.useSameDictionary(storeField1, storeField2);
        // Returning the first field keeps it as the accumulator, so every later field is linked to
        // it and not to its neighbour.
        return storeField1;
      });
    }
    // The updater is returned unfrozen, so the caller still has to freeze it or build a plan.
    return updater;
  }

  /**
   * Cast a {@link IStoreVersion} to {@link StoreVersion}.
   * <p>
   * Works for {@link UserStoreVersion wrapped versions}.
   */
  public static StoreVersion unwrap(final IStoreVersion storeVersion) {
    // The recursion peels off any number of wrapper layers. Any other implementation throws with
    // its class name. A null argument fails with a NullPointerException at getClass().
    if (storeVersion instanceof StoreVersion) {
      return (StoreVersion) storeVersion;
    } else if (storeVersion instanceof UserStoreVersion) {
      return unwrap(((UserStoreVersion) storeVersion).getDelegate());
    }
    throw new UnsupportedOperationException(storeVersion.getClass().getName());
  }

  /**
   * Cast a {@link IStorePartitionVersion} to {@link StorePartitionVersion}.
   * <p>
   * Works for {@link UserStorePartitionVersion wrapped versions}.
   */
  public static StorePartitionVersion unwrap(
      final IStorePartitionVersion partitionVersion) {
    // The same unwrapping rule applies here as for store versions, with nested wrappers peeled off
    // one layer at a time.
    if (partitionVersion instanceof StorePartitionVersion) {
      return (StorePartitionVersion) partitionVersion;
    } else if (partitionVersion instanceof UserStorePartitionVersion) {
      return unwrap(((UserStorePartitionVersion) partitionVersion).getDelegate());
    }
    throw new UnsupportedOperationException(partitionVersion.getClass().getName());
  }

  /**
   * Cast a {@link IRecordSetVersion} to {@link ColumnarRecordSetVersion}.
   * <p>
   * Works for {@link UserRecordSetVersion wrapped versions}.
   */
  public static ColumnarRecordSetVersion unwrap(
      final IRecordSetVersion recordSetVersion) {
    // The same unwrapping rule applies here as for store versions, with nested wrappers peeled off
    // one layer at a time.
    if (recordSetVersion instanceof ColumnarRecordSetVersion) {
      return (ColumnarRecordSetVersion) recordSetVersion;
    } else if (recordSetVersion instanceof UserRecordSetVersion) {
      return unwrap(((UserRecordSetVersion) recordSetVersion).getDelegate());
    }
    throw new UnsupportedOperationException(recordSetVersion.getClass().getName());
  }
}
