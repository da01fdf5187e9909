package com.ixdaro.database.datastore.internal.structure;

import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;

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
