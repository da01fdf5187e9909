package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.private_.impl.StoreInternals;

import java.util.function.Function;

import lombok.Data;
import lombok.ToString;

/**
 * Data class to store the metadata and to query the datastore objects and their properties.
 *
 */
@Data
public final class StoreMetadataHolder {

  /** The schema metadata. */
  @ToString.Exclude
  private final IDatastoreSchemaMetadata schemaMetadata;

  /** The store internals supplier. */
  @ToString.Exclude
  private final Function<String, StoreInternals> storeInternalsSupplier;
}
