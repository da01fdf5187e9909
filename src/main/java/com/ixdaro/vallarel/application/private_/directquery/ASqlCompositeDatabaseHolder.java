package com.ixdaro.vallarel.application.private_.directquery;

import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.vallarel.application.private_.DatabaseHolder;

/**
 * Holder of the external SQL database of a DirectQuery connection. {@link #start()} creates the
 * database, {@link #stop()} closes it; subclasses close their configuration when they stop.
 */
public abstract class ASqlCompositeDatabaseHolder extends DatabaseHolder {

  /** The external database, while started. */
  private ISqlDatabase externalDatabase;

  /**
   * Creates the external database, with an empty schema.
   *
   * @param context the creation context of the database
   * @return the database
   */
  protected abstract ISqlDatabase createEmptyExternalDatabase(CreationContext context);

  /**
   * Wraps the external database with a cache of query results. No cache exists in this
   * application: the database is returned as is.
   *
   * @param db the external database
   * @param context the creation context of the database
   * @return the database to use
   */
  protected ISqlDatabase wrapExternalDbWithCache(
      final ISqlDatabase db, final CreationContext context) {
    return db;
  }

  /** Creates the external database. */
  @Override
  public synchronized void start() {
    this.externalDatabase = createEmptyExternalDatabase(CreationContext.builder().build());
  }

  /**
   * @return the external database, or {@code null} when the holder is not started
   */
  public synchronized ISqlDatabase getExternalDatabase() {
    return this.externalDatabase;
  }

  /** Closes and releases the external database. */
  @Override
  public synchronized void stop() {
    if (this.externalDatabase != null) {
      this.externalDatabase.close();
      this.externalDatabase = null;
    }
  }
}
