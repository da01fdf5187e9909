package com.ixdaro.database.datastore.private_.structure;

/**
 * Interface representing the definition of the structure of the datastore.
 *
 */
public interface IDatastoreStructureDefinition {


}
