package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import jakarta.annotation.Nullable;

/**
 * Builds the time travel service of a new version of a database.
 *
 * @param <T> the type of the service
 */
public interface ISqlTimeTravelServiceFactory<T extends ITimeTravelService> {

  /**
   * @param schema the schema of the version
   * @param previousTimeTravelService the service of the previous version, or {@code null}
   * @return the service, or {@code null} for no time travel
   */
  @Nullable
  T build(SqlDataSchema schema, @Nullable ITimeTravelService previousTimeTravelService);
}
