package com.ixdaro.database.datastore.internal.transaction;

import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.internal.schema.ILocalSchemaTransaction;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;

/**
 * {@link IStructuralSchemaTransaction} that also gives access to local updaters by extending {@link
 * ILocalSchemaTransaction}.
 *
 * @param <U> the specific datastore updater implementing {@link IDatastoreSchemaUpdater}.
 */
public interface IDatastoreStructuralSchemaTransaction<U extends IDatastoreSchemaUpdater>
    extends IStructuralSchemaTransaction<U>, ILocalSchemaTransaction {
}
