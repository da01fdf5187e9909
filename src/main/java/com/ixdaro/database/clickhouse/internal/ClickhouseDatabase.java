/*
 * Sets up the ClickHouse SQL database by giving the shared SQL base class a version accessor
 * factory, a version factory and a time-travel factory that it calls whenever it takes a new
 * version. The accessor factory builds a ClickhouseVersionAccessor; the version factory makes each
 * ClickhouseDataVersion from the configuration, the settings and the new schema and epoch. A
 * version gets a time-travel service only when the settings carry an emulated time-travel
 * description; otherwise the factory is null and every version gets none. When it exists, each new
 * service is built from a snapshot of the previous version's information, so discovered
 * time-travel data carries over from version to version.
 */
package com.ixdaro.database.clickhouse.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.clickhouse.api.ClickhouseDatabaseSettings;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseAggregateTableSqlGenerator;
import com.ixdaro.database.clickhouse.private_.query.timetravel.ClickhouseEmulatedTimeTravelFetcher;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseVersionAccessor;
import com.ixdaro.database.internal.DatabaseUtils;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ASqlDatabase;
import com.ixdaro.database.sql.internal.ASqlVersionAccessorFactory;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import java.time.Duration;

import lombok.AllArgsConstructor;

/** Clickhouse implementation of a SQL database. */
public class ClickhouseDatabase
    extends ASqlDatabase<ClickhouseConfiguration, ClickhouseDataVersion> {

  public ClickhouseDatabase(
      final ClickhouseConfiguration configuration,
      final ClickhouseDatabaseSettings databaseSettings,
      final InternalSchemaDescription schemaDescription,
      final CreationContext creationContext) {
    // The default wiring builds the time-travel factory from the settings inside
    // DefaultVersionFactory, so it exists only if the settings describe emulated time travel.
    this(
        configuration,
        databaseSettings,
        schemaDescription,
        creationContext,
        new DefaultVersionAccessorFactory(
            creationContext, new DefaultVersionFactory(configuration, databaseSettings)));
  }

  public ClickhouseDatabase(
      final ClickhouseConfiguration configuration,
      final ClickhouseDatabaseSettings databaseSettings,
      final InternalSchemaDescription schemaDescription,
      final CreationContext creationContext,
      final ASqlVersionAccessorFactory<ClickhouseDataVersion> versionAccessorFactory) {
    // Generated database ids start with the "ClickHouse-" prefix.
    super(
        configuration,
        databaseSettings,
        schemaDescription,
        creationContext,
        versionAccessorFactory,
        () -> DatabaseId.create("ClickHouse-"));
    // Runs after the base constructor because Java requires the super call to come first.
    DatabaseUtils.checkDirectQueryLicense();
  }

  public IAggregateTableSqlGenerator getAggregateTableSqlQueryGenerator() {
    // Bound to the master head at call time, so later schema or version changes need a new
    // generator.
    return new ClickhouseAggregateTableSqlGenerator(getVersionAccessor().getMasterHead());
  }

  @Override
  public SqlDataSchema getCurrentSchema() {
    return getVersionAccessor().getMasterHead().getDatabaseSchema();
  }

  public static class DefaultVersionAccessorFactory
      extends ASqlVersionAccessorFactory<ClickhouseDataVersion> {

    public DefaultVersionAccessorFactory(
        final CreationContext creationContext, final DefaultVersionFactory versionFactory) {
      super(creationContext, versionFactory);
    }

    /**
     * Gives every accessor the shared creation context and version factory held by the base
     * factory.
     */
    protected ISqlVersionAccessor<ClickhouseDataVersion> build(
        final SqlDataSchema dataSchema, final IDomainDictionaryProvider dictionaryProvider) {
      return new ClickhouseVersionAccessor(
          dataSchema, this.creationContext, dictionaryProvider, this.versionFactory);
    }
  }

  /**
   * The generated all-arguments constructor lets a caller supply its own time-travel factory or
   * null, skipping the settings-based lookup of the package-private constructor.
   */
  @AllArgsConstructor
  public static class DefaultVersionFactory
      implements ISqlDataVersionFactory<ClickhouseDataVersion> {

    private final ClickhouseConfiguration configuration;
    private final ClickhouseDatabaseSettings databaseSettings;
    /**
     * Null when the settings have no emulated time-travel description.
     */
    @Nullable private final ISqlTimeTravelServiceFactory<EmulatedTimeTravelService> timeTravelServiceFactory;

    DefaultVersionFactory(
        final ClickhouseConfiguration configuration, final ClickhouseDatabaseSettings databaseSettings) {
      this.configuration = configuration;
      this.databaseSettings = databaseSettings;
      timeTravelServiceFactory = DefaultTimeTravelServiceFactory.from(configuration, databaseSettings);
    }

    @Override
    public ClickhouseDataVersion build(
        final SqlDataSchema schema,
        final IEpoch epoch,
        final int schemaVersion,
        final IDomainDictionaryProvider dictionaryProvider,
        @Nullable final ITimeTravelService previousTimeTravelService) {
      // The service is null when no time-travel factory exists.
      final var timeTravelService =
          buildTimeTravelService(schema, previousTimeTravelService);
      return new ClickhouseDataVersion(
          configuration,
          databaseSettings,
          schema,
          epoch,
          schemaVersion,
          dictionaryProvider,
          timeTravelService);
    }

    private ITimeTravelService buildTimeTravelService(
        final SqlDataSchema schema, @Nullable final ITimeTravelService previousTimeTravelService) {
      if (timeTravelServiceFactory == null) {
        // Without emulated time travel the data version gets a null service.
        return null;
      }
      return timeTravelServiceFactory.build(schema, previousTimeTravelService);
    }
  }

  @AllArgsConstructor
  public static class DefaultTimeTravelServiceFactory
      implements ISqlTimeTravelServiceFactory<EmulatedTimeTravelService> {

    private final ClickhouseConfiguration configuration;
    private final Duration timeTravelDiscoveryQueryTimeout;

    @Override
    @Nullable
    public EmulatedTimeTravelService build(
        final SqlDataSchema schema,
        @Nullable final ITimeTravelService previousTimeTravelService) {
      final EmulatedTimeTravelInformation previousInformation;
      // A null previous service means no version was taken before.
      if (previousTimeTravelService == null) {
        // First time we take a version on the database, the version is initialized with
        // empty time travel information
        previousInformation = null;
      } else {
        // The previous service must be an EmulatedTimeTravelService, otherwise this cast throws
        // ClassCastException; the snapshot seeds the new service with what was already known.
        previousInformation =
            ((EmulatedTimeTravelService) previousTimeTravelService)
                .takeTimeTravelInformationSnapshot();
      }

      // A new fetcher is created for each version, and it uses the configuration's current client
      // and the discovery timeout.
      return EmulatedTimeTravelService.build(
          new ClickhouseEmulatedTimeTravelFetcher(configuration, timeTravelDiscoveryQueryTimeout),
          schema.getEmulatedTimeTravelDescription(),
          previousInformation);
    }

    private static DefaultTimeTravelServiceFactory from(
        final ClickhouseConfiguration configuration,
        final ClickhouseDatabaseSettings settings) {

      // Returning null here switches time travel off for every version the owning factory builds.
      if (settings.emulatedTimeTravelDescription() == null) {
        return null;
      }

      return new DefaultTimeTravelServiceFactory(configuration, settings.timeTravelDiscoveryQueryTimeout());
    }
  }
}
