package com.ixdaro.database.clickhouse.private_.version;

import com.ixdaro.database.clickhouse.api.ClickhouseDatabaseSettings;
import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryRunner;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * A {@link IDataVersion data version} in the clickhouse database.
 */
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ClickhouseDataVersion extends ASqlDataVersion {

  /**
   * Exposed through the generated getters; the query runner receives this whole data version.
   */
  ClickhouseConfiguration configuration;
  ClickhouseDatabaseSettings databaseSettings;
  /**
   * Null means time travel is unsupported, and getTimeTravelInformation then returns null.
   */
  @Nullable ITimeTravelService timeTravelService;

  /**
   * Create a new data version.
   *
   * @param configuration         the database configuration.
   * @param databaseSettings      the database settings,
   * @param databaseSchema        the database schema.
   * @param epoch                 the epoch of the database when this data version
   *                              applies.
   * @param schemaVersion         the version of the direct database schema generated for the related
   *                              {@link #getDatabaseSchema()}.
   * @param dictionaryProvider    the
   *                              {@link IDomainDictionaryProvider dictionary provider} to always
   *                              load the latest version of the domain dictionaries.
   * @param timeTravelService     a service to query time travel information if the database
   *                              supports time travel or {@code null} if it does not.
   */
  public ClickhouseDataVersion(
      ClickhouseConfiguration configuration,
      ClickhouseDatabaseSettings databaseSettings,
      SqlDataSchema databaseSchema,
      IEpoch epoch,
      int schemaVersion,
      IDomainDictionaryProvider dictionaryProvider,
      @Nullable ITimeTravelService timeTravelService
  ) {
    // The parent keeps the schema, epoch, schema version and dictionary provider; only the
    // ClickHouse-specific state is stored here.
    super(databaseSchema, epoch, schemaVersion, dictionaryProvider);
    this.configuration = configuration;
    this.databaseSettings = databaseSettings;
    this.timeTravelService = timeTravelService;
  }

  @Override
  public ClickhouseQueryRunner getQueryRunner() {
    // A new runner is built on every call, each one tied to this data version.
    return new ClickhouseQueryRunner(this);
  }

  @Override
  @Nullable
  @SuppressWarnings("deprecation")
  public ITimeTravelInformation getTimeTravelInformation() {
    if (this.timeTravelService == null) {
      // This database does not support time travel.
      return null;
    }
    // Nothing is cached on this data version, so every call asks the service for a new snapshot.
    return this.timeTravelService.takeTimeTravelInformationSnapshot();
  }

}
