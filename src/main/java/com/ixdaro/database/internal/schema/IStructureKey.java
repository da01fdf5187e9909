package com.ixdaro.database.internal.schema;

/**
 * Key of a node (table, field, join, index, dictionary) of the structure graph of a schema.
 */
public interface IStructureKey {
}
