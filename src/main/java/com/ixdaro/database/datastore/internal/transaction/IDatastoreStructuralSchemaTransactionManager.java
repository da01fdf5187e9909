package com.ixdaro.database.datastore.internal.transaction;

import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransactionManager;

/**
 * Datastore implementation of a schema modification transaction manager.
 *
 * @param <U> the specific datastore updater implementing {@link IDatastoreSchemaUpdater}.
 */
public interface IDatastoreStructuralSchemaTransactionManager<U extends IDatastoreSchemaUpdater>
    extends IStructuralSchemaTransactionManager<U> {
  @Override
  default IDatastoreStructuralSchemaTransaction<U> startStructureUpdate() {
    // The no-argument form always starts an auto-commit update. Use startStructureUpdate(false) to
    // decide when to commit.
    return startStructureUpdate(true);
  }

  /**
   * Starts a structure update.
   *
   * @param autoCommit whether to automatically commit after modifying the schema.
   * @return an object to keep track of the modifications to make to the schema.
   */
  @Override
  IDatastoreStructuralSchemaTransaction<U> startStructureUpdate(final boolean autoCommit);
}
