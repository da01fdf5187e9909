package com.ixdaro.database.sql.internal.version;

import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

/**
 * Gives the versions of an external SQL database.
 *
 * @param <V> the type of the versions
 */
public interface ISqlVersionAccessor<V extends ASqlDataVersion> {

  /** @return the latest version of the master branch */
  V getMasterHead();

  /** @return the version of that epoch */
  V getVersion(long epochId);

  /**
   * Creates the next version of the master branch, with that schema; the versions of the
   * external tables are read again.
   *
   * @return the new head
   */
  V createNextVersion(SqlDataSchema schema);
}
