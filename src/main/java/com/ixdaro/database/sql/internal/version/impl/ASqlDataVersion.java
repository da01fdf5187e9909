package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.sql.internal.query.ASqlQueryRunner;
import com.ixdaro.database.sql.internal.query.SqlQueryManager;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlDataVersion;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import lombok.Getter;

/**
 * Base of the versions of the external SQL databases.
 */
@Getter
public abstract class ASqlDataVersion implements ISqlDataVersion, IDatabaseVersion {

  private final SqlDataSchema databaseSchema;
  private final IEpoch epoch;
  private final int schemaVersion;
  @Nullable private final IDomainDictionaryProvider dictionaryProvider;

  protected ASqlDataVersion(
      final SqlDataSchema databaseSchema,
      final IEpoch epoch,
      final int schemaVersion,
      @Nullable final IDomainDictionaryProvider dictionaryProvider) {
    this.databaseSchema = databaseSchema;
    this.epoch = epoch;
    this.schemaVersion = schemaVersion;
    this.dictionaryProvider = dictionaryProvider;
  }

  /** @return the settings of the database */
  public abstract IDatabaseSettings getDatabaseSettings();

  /** @return the runner of the queries on this version */
  @Override
  public abstract ASqlQueryRunner<?> getQueryRunner();

  @Override
  public SqlQueryManager getQueryManager() {
    return new SqlQueryManager(getDatabaseSchema());
  }

  @Override
  public long getEpochId() {
    return epoch.getId();
  }

  /** @return the id of the database */
  public DatabaseId getDatabaseId() {
    return databaseSchema.getDatabaseId();
  }

  /** @return the time travel service of this version, or {@code null} */
  @Nullable
  public ITimeTravelService getTimeTravelService() {
    return null;
  }
}
