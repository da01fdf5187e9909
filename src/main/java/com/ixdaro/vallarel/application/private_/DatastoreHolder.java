package com.ixdaro.vallarel.application.private_;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.builder.impl.DatastoreBuilder;

/**
 * Holds an in-memory datastore, built from its description when the holder starts. The build
 * checks the licence.
 */
public class DatastoreHolder extends DatabaseHolder {

  private final IDatastoreSchemaDescription description;

  private IDatastore datastore;

  /**
   * @param description the description of the datastore to build
   */
  public DatastoreHolder(final IDatastoreSchemaDescription description) {
    this.description = description;
  }

  @Override
  public void start() {
    this.datastore = new DatastoreBuilder().setSchemaDescription(this.description).build();
  }

  @Override
  public void stop() {
    if (this.datastore != null) {
      this.datastore.close();
    }
  }

  @Override
  public IDatastore getDatastore() {
    return this.datastore;
  }
}
