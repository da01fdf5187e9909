package com.ixdaro.database.sql.internal.version;

import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

/**
 * A version of an external SQL database: its schema and the versions of the external tables it
 * reads.
 */
public interface ISqlDataVersion {

  SqlDataSchema getDatabaseSchema();

  /** @return the configuration of the database */
  ASqlConfiguration getConfiguration();

  IEpoch getEpoch();

  int getSchemaVersion();

  /** @return the versions of the external tables, or {@code null} without time travel */
  @Nullable
  ITimeTravelInformation getTimeTravelInformation();
}
