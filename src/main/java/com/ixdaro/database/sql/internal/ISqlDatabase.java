package com.ixdaro.database.sql.internal;

import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;

/**
 * A database whose data stays in an external SQL database and is read by queries.
 */
public interface ISqlDatabase extends AutoCloseable {

  /** @return the schema of the latest version */
  SqlDataSchema getCurrentSchema();

  /** @return the versions of the database */
  ISqlVersionAccessor<?> getVersionAccessor();

  /**
   * Adds a table (replacing the one of the same local name) in a new version.
   */
  void addTable(InternalTableDescription table);

  /** Creates a new version, reading again the versions of the external tables. */
  void refresh();

  @Override
  void close();
}
