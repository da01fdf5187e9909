package com.ixdaro.database.datastore.internal.structure;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import java.util.Optional;

/**
 * Internal {@link IDatastoreSchemaUpdater}.
 * <p>
 * Only internal code should implement this interface.
 */
public interface IInternalDatastoreSchemaUpdater
    extends IDatastoreSchemaUpdater, IInternalDatabaseSchemaUpdater {

  /**
   * Get the current dictionary transaction.
   *
   * @return The current dictionary transaction.
   */
  IDomainDictionaryTransaction getCurrentDictionaryTransaction();

  /**
   * Changes the type of a field.
   *
   * @param field the field to change
   * @param fieldType the new type of the field
   * @param transformation a custom transformation to update the incompatible values in the field
   */
  void changeFieldType(StoreField field, IFieldType fieldType, ICellFunction transformation);

  /**
   * @param storeName the name of a store
   * @return the partitioning description of the store, if it has one
   */
  Optional<IPartitioningDescription> getPartitioningDescription(String storeName);

  /**
   * Freeze the updated schema into a structure.
   *
   * @return The resulting structure.
   */
  IInternalDatastoreStructure freeze();

  /**
   * Build the update plan with all modifications made to the schema.
   *
   * @return An update plan with all actions to realize.
   */
  IStructureUpdatePlan buildPlan();

  /**
   * Check if the modification is supported by the current datastore.
   *
   * @param currentDatastoreSchema The current datastore schema.
   */
  void checkUnsupportedOperation(IMultiVersionDatastoreSchema currentDatastoreSchema);
}
