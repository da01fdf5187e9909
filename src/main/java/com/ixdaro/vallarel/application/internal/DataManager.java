package com.ixdaro.vallarel.application.internal;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.transaction.impl.TransactionPerformer;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.internal.loading.impl.StoreReader;
import com.ixdaro.vallarel.application.private_.DatabaseHolder;
import com.ixdaro.vallarel.application.private_.DatabaseSchemaManager;
import com.ixdaro.vallarel.application.private_.loading.impl.ADataTableWithSchema;
import java.util.Properties;

/**
 * The data of the running application: the installed {@link DatabaseHolder}, none at start. A
 * holder is stopped exactly once: when another replaces it, when its owner withdraws it, or when the
 * data manager stops.
 */
public class DataManager {

  /** The installed holder, or {@code null}. */
  private DatabaseHolder databaseHolder;

  /** What the application knows of its loads. */
  private final DatabaseSchemaManager databaseSchemaManager = new DatabaseSchemaManager();

  /**
   * @return what the application knows of its loads
   */
  public DatabaseSchemaManager getDatabaseSchemaManager() {
    return this.databaseSchemaManager;
  }

  /**
   * @param store the name of a store
   * @return a reader of the fields of that store of the installed datastore, or {@code null} when
   *     no datastore is installed or it has no such store
   */
  public StoreReader createStoreReader(final String store) {
    final DatabaseHolder holder = getDatabaseHolder();
    final IDatastore datastore = holder == null ? null : holder.getDatastore();
    if (datastore == null || !datastore.getCurrentSchema().getTableNames().contains(store)) {
      return null;
    }
    return new StoreReader(datastore.getCurrentSchema().getTable(store));
  }

  /**
   * @return the installed holder, or {@code null} when none is installed
   */
  public synchronized DatabaseHolder getDatabaseHolder() {
    return this.databaseHolder;
  }

  /**
   * Loads the rows of a table into the installed datastore, in one transaction on the branch.
   *
   * @param table the table to load
   * @param branch the branch of the transaction
   */
  public void load(final ADataTableWithSchema table, final String branch) {
    final DatabaseHolder holder = getDatabaseHolder();
    final IDatastore datastore = holder == null ? null : holder.getDatastore();
    if (datastore == null) {
      throw new IxdaRoRuntimeException("No datastore is installed to load into.");
    }
    final Properties properties = new Properties();
    properties.setProperty(ITransactionManager.BRANCH, branch);
    try (TransactionPerformer performer =
        new TransactionPerformer(
            datastore.getTransactionManager(),
            exception -> {
              throw new IxdaRoRuntimeException(exception);
            },
            properties)) {
      table.loadWithinTransaction(performer, branch);
    }
  }

  /**
   * Installs a started holder, stopping the one it replaces.
   *
   * @param holder the new holder
   */
  public void setDatabaseHolder(final DatabaseHolder holder) {
    final DatabaseHolder previous;
    synchronized (this) {
      previous = this.databaseHolder;
      this.databaseHolder = holder;
    }
    if (previous != null && previous != holder) {
      previous.stop();
    }
  }

  /**
   * Withdraws a holder if it is the installed one, without stopping it.
   *
   * @param holder a holder
   * @return whether it was the installed holder (its caller must then stop it)
   */
  public synchronized boolean removeDatabaseHolder(final DatabaseHolder holder) {
    if (holder != null && this.databaseHolder == holder) {
      this.databaseHolder = null;
      return true;
    }
    return false;
  }

  /** Stops and withdraws the installed holder. */
  public void stop() {
    final DatabaseHolder holder;
    synchronized (this) {
      holder = this.databaseHolder;
      this.databaseHolder = null;
    }
    if (holder != null) {
      holder.stop();
    }
  }
}
