package com.ixdaro.database.datastore.internal.structure;

import java.util.function.Consumer;

/**
 * Updater of a non published schema.
 * <p>
 * It is meant to be used only internally.
 */
public interface ILocalSchemaUpdater {

  /**
   * Update and replace the local non-published schema.
   *
   * @param updater The updater that will update the current local non-published schema.
   */
  void updateLocalSchema(final Consumer<? super IDatastoreSchemaUpdater> updater);
}
