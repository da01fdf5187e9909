package com.ixdaro.database.internal.schema;

/**
 * Internal view of an {@link IDatabaseSchemaUpdater}.
 */
public interface IInternalDatabaseSchemaUpdater extends IDatabaseSchemaUpdater, IPartitioningUpdater {
}
