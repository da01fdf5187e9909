package com.ixdaro.database.datastore.internal.builder;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescriptionBuilder;
import com.ixdaro.database.datastore.internal.IInternalDatastore;
import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.private_.builder.IDatastoreBuilderLoop;

/** Builder for creating IDatastore instances. */
public interface IDatastoreBuilder extends IDatastoreBuilderLoop<IDatastoreBuilder> {

  /**
   * Sets the schema description and returns a loop-holder builder.
   *
   * @param schemaDescription The schema description
   * @return The loop-holder builder
   */
  IBuildableDatastore setSchemaDescription(IDatastoreSchemaDescription schemaDescription);

  /**
   * Sets the schema description and returns a loop-holder builder.
   *
   * @param schemaDescription The schema description
   * @return The loop-holder builder
   */
  default IBuildableDatastore setSchemaDescription(
      final IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription schemaDescription) {
    // Builds the description first, then uses the overload that takes a finished description, so
    // both paths end in the same place. Each call on the description builder's result builds it
    // again.
    return setSchemaDescription(schemaDescription.build());
  }

  /**
   * A loop-holder builder which contains the build() function and allows to set a {@link
   * IDatastoreBuilderLoop}.
   */
  interface IBuildableDatastore extends IDatastoreBuilderLoop<IBuildableDatastore> {

    /**
     * Creates a new datastore with the current configuration.
     *
     * @return The datastore
     */
    IInternalDatastore build();
    
    /**
     * Sets the handler of the exceptions thrown by the listeners.
     *
     * @param handler The exception handler
     * @return the same builder for chaining build invocations
     */
    IBuildableDatastore setListenersExceptionsHandler(IListenersExceptionsHandler handler);
  }
}
