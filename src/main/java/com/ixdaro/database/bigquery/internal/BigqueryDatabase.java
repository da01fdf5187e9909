package com.ixdaro.database.bigquery.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.BigqueryVersionAccessor;
import com.ixdaro.database.bigquery.private_.query.BigqueryAggregateTableSqlGenerator;
import com.ixdaro.database.bigquery.private_.query.timetravel.BigqueryTimeTravelFetcher;
import com.ixdaro.database.bigquery.private_.timetravel.BigQueryEmulatedTimeTravelFetcher;
import com.ixdaro.database.internal.DatabaseUtils;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ASqlDatabase;
import com.ixdaro.database.sql.internal.ASqlVersionAccessorFactory;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.query.timetravel.TimestampExternalVersionProvider;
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

import lombok.RequiredArgsConstructor;

/**
 * Implementation of IDatabase for bigquery.
 */
public class BigqueryDatabase extends ASqlDatabase<BigqueryConfiguration, BigqueryDataVersion> {

  /**
   * Constructor of BigqueryDatabase which uses the default version factory and version accessor.
   *
   * @param sqlConfig the configuration of the database
   * @param externalDatabaseSettings the settings of the external database
   * @param schemaDescription the data description
   * @param creationContext the creation context to provide the description with thread pools.Can
   * contains thread pools
   */
  public BigqueryDatabase(
      final BigqueryConfiguration sqlConfig,
      final BigqueryDatabaseSettings externalDatabaseSettings,
      final InternalSchemaDescription schemaDescription,
      final CreationContext creationContext) {
    // A null settings argument is replaced by the defaults, once for the version factory and once
    // for choosing the time travel factory. The choice is made once, here, and every data version
    // of this database uses it.
    this(
        sqlConfig,
        externalDatabaseSettings,
        schemaDescription,
        creationContext,
        new DefaultVersionAccessorFactory(
            creationContext,
            new DefaultVersionFactory(
                sqlConfig,
                externalDatabaseSettings == null
                    ? BigqueryDatabaseSettings.defaults()
                    : externalDatabaseSettings,
                // Which TimeTravel service is determined depends on the settings given in the
                // database configuration
                (ISqlTimeTravelServiceFactory<? extends ITimeTravelService>)
                    getDefaultTimeTravelServiceFactory(
                        sqlConfig,
                        externalDatabaseSettings == null
                            ? BigqueryDatabaseSettings.defaults()
                            : externalDatabaseSettings)
                )));
  }

  /**
   * Default constructor of BigqueryDatabase .
   *
   * @param sqlConfig the configuration of the database
   * @param databaseSettings the settings of the database
   * @param schemaDescription the data description
   * @param creationContext the creation context to provide the description with thread pools.Can
   * contains thread pools
   * @param versionAccessorFactory the version accessor factory to construct the version accessor
   */
  public BigqueryDatabase(
      final BigqueryConfiguration sqlConfig,
      final BigqueryDatabaseSettings databaseSettings,
      final InternalSchemaDescription schemaDescription,
      final CreationContext creationContext,
      final ASqlVersionAccessorFactory<BigqueryDataVersion> versionAccessorFactory) {
    // The license check can only run after the superclass constructor, because Java requires the
    // super call to come first.
    super(
        sqlConfig,
        databaseSettings,
        schemaDescription,
        creationContext,
        versionAccessorFactory,
        () -> DatabaseId.create("BigQuery-")
    );

    // Checks that a direct query license is available
    DatabaseUtils.checkDirectQueryLicense();
  }

  /**
   * A new generator is built on each call and is bound to the master head at that moment. The cast
   * assumes the accessor only holds BigqueryDataVersion instances.
   */
  public IAggregateTableSqlGenerator getAggregateTableSqlQueryGenerator() {
    return new BigqueryAggregateTableSqlGenerator(
        this.getVersionAccessor().getMasterHead());
  }

  @Override
  public SqlDataSchema getCurrentSchema() {
    // Reads the schema of the master head at the time of the call, so it follows schema changes.
    return this.getVersionAccessor().getMasterHead().getDatabaseSchema();
  }

  /**
   * Returns the default {@link ISqlTimeTravelServiceFactory} for this database, depending on the
   * {@code databaseSettings} given.
   *
   * @param configuration the database configuration
   * @param databaseSettings the database settings
   * @return the default {@link ISqlTimeTravelServiceFactory} for this database.
   */
  static ISqlTimeTravelServiceFactory<?> getDefaultTimeTravelServiceFactory(
      final BigqueryConfiguration configuration,
      final BigqueryDatabaseSettings databaseSettings) {
    // Native time travel takes precedence. When it is on, any emulated description in the settings
    // is not used by this method.
    if (databaseSettings.useNativeTimeTravel()) {
      return new DefaultNativeTimeTravelServiceFactory(
          configuration,
          databaseSettings.timeTravelDiscoveryQueryTimeout()
      );
    } else {
      // This may return null when the settings have no emulated description. The version factory
      // then builds versions without a time travel service.
      return DefaultEmulatedTimeTravelServiceFactory.from(configuration, databaseSettings);
    }
  }

  /**
   * Default {@link ISqlDataVersionFactory} using a {@link BigqueryConfiguration} instance, a
   * {@link BigqueryDatabaseSettings} instance and a {@link ISqlTimeTravelServiceFactory}, to
   * create {@link BigqueryDataVersion} instances.
   */
  @RequiredArgsConstructor
  static class DefaultVersionFactory
      implements ISqlDataVersionFactory<BigqueryDataVersion> {

    private final BigqueryConfiguration configuration;
    private final BigqueryDatabaseSettings databaseSettings;
    /**
     * May be null; buildTimeTravelService treats null as "time travel not supported".
     */
    private final ISqlTimeTravelServiceFactory<? extends ITimeTravelService> timeTravelServiceFactory;

    /** {@inheritDoc} */
    @Override
    public BigqueryDataVersion build(
        final SqlDataSchema schema,
        final IEpoch epoch,
        final int schemaVersion,
        final IDomainDictionaryProvider dictionaryProvider,
        final @Nullable ITimeTravelService previousTimeTravelService) {
      // Creates, if needed, a TimeTravel service for this Version
      final ITimeTravelService timeTravelService =
          this.buildTimeTravelService(schema, previousTimeTravelService);

      // The time travel service is built before the version so the version receives it at
      // construction. It may be null.
      return new BigqueryDataVersion(
          this.configuration,
          this.databaseSettings,
          schema,
          epoch,
          schemaVersion,
          dictionaryProvider,
          timeTravelService
      );
    }

    /**
     * Returns the {@link ITimeTravelService} instance to use for the given
     * {@link BigqueryDataVersion}, or {@code null} if no time travel service should be
     * used.
     *
     * @param schema the schema of the current version
     * @param previousTimeTravelService optional param. The {@link ITimeTravelService} instance
     * returned by the {@link BigqueryDataVersion} used before the reversion
     * @return the {@link ITimeTravelService} instance to use for the given
     * {@link BigqueryDataVersion}, or {@code null} if no time travel service should be
     * used.
     */
    private ITimeTravelService buildTimeTravelService(
        final SqlDataSchema schema,
        final @Nullable ITimeTravelService previousTimeTravelService) {
      // Null when emulated time travel was selected but no emulated description was configured.
      if (this.timeTravelServiceFactory == null) {
        // TimeTravel not supported
        return null;
      }

      // The previous service is handed over so the new one can reuse state already gathered.
      return this.timeTravelServiceFactory.build(schema, previousTimeTravelService);
    }
  }

  /**
   * Implementation of {@link ASqlVersionAccessorFactory} which instantiates a
   * {@link BigqueryVersionAccessor}.
   */
  static class DefaultVersionAccessorFactory
      extends ASqlVersionAccessorFactory<BigqueryDataVersion> {

    /**
     * Default constructor.
     *
     * @param creationContext the creation context, which can contain thread pools
     * @param versionFactory {@link DefaultVersionFactory} to use and construct the datastore
     * schema version
     */
    public DefaultVersionAccessorFactory(
        final CreationContext creationContext, final DefaultVersionFactory versionFactory) {
      super(creationContext, versionFactory);
    }

    protected ISqlVersionAccessor<BigqueryDataVersion> build(
        final SqlDataSchema dataSchema, final IDomainDictionaryProvider dictionaryProvider) {
      // Every accessor shares this factory's single version factory, so all versions use the same
      // time travel choice.
      return new BigqueryVersionAccessor(
          dataSchema, this.creationContext, dictionaryProvider, this.versionFactory);
    }
  }

  @RequiredArgsConstructor
  private static class DefaultNativeTimeTravelServiceFactory
      implements ISqlTimeTravelServiceFactory<ITimeTravelService.ITimestampTimeTravelService> {

    private final BigqueryConfiguration configuration;
    private final Duration timeTravelDiscoveryQueryTimeout;

    @Override
    public @Nullable TimestampExternalVersionProvider build(
        final SqlDataSchema schema,
        final @Nullable ITimeTravelService previousTimeTravelService) {
      // The cast assumes the previous service was built by this same native factory. A null
      // previous service passes through the cast and means there is nothing to reuse.
      return TimestampExternalVersionProvider.build(
          // Create the time travel fetcher
          new BigqueryTimeTravelFetcher(
              this.configuration,
              this.timeTravelDiscoveryQueryTimeout),
          // Extract the table names involved
          TimeTravelServiceUtils.extractTableNames(schema),
          // Pass down the required information
          (TimestampExternalVersionProvider) previousTimeTravelService
      );
    }
  }


  @RequiredArgsConstructor
  private static class DefaultEmulatedTimeTravelServiceFactory
      implements ISqlTimeTravelServiceFactory<EmulatedTimeTravelService> {

    private final BigqueryConfiguration configuration;
    private final Duration timeTravelDiscoveryQueryTimeout;

    @Override
    public @Nullable EmulatedTimeTravelService build(
        final SqlDataSchema schema,
        final @Nullable ITimeTravelService previousTimeTravelService) {
      // Recovers the information that might be reusable from the previous time travel service
      final EmulatedTimeTravelInformation previousInformation;
      // Null for the first version, when there is no earlier service to take information from.
      if (previousTimeTravelService == null) {
        previousInformation = null;
      } else {
        // The cast assumes the previous service is emulated, which holds when the same factory
        // built it. The snapshot is passed on so already discovered information can be reused.
        previousInformation =
            ((EmulatedTimeTravelService) previousTimeTravelService)
                .takeTimeTravelInformationSnapshot();
      }

      return EmulatedTimeTravelService.build(
          // Create the time travel fetcher
          new BigQueryEmulatedTimeTravelFetcher(
              this.configuration,
              this.timeTravelDiscoveryQueryTimeout),
          // Pass down the description of all the columns involved
          schema.getEmulatedTimeTravelDescription(),
          // Pass down the required information
          previousInformation
      );
    }

    /**
     * Instantiate the default {@link DefaultEmulatedTimeTravelServiceFactory} to be used in the
     * given {@code databaseSettings}.
     *
     * @param configuration the database configuration
     * @param databaseSettings the database settings to use
     * @return the default {@link DefaultEmulatedTimeTravelServiceFactory} to be used in the
     *     database whose database settings are given, or {@code null} if the settings have no
     *     emulated time travel description.
     */
    private static @Nullable DefaultEmulatedTimeTravelServiceFactory from(
        final BigqueryConfiguration configuration,
        final BigqueryDatabaseSettings databaseSettings) {
      // Without an emulated description there is nothing to emulate, so no factory is returned.
      if (databaseSettings.emulatedTimeTravelDescription() == null) {
        return null;
      }

      return new DefaultEmulatedTimeTravelServiceFactory(
          configuration,
          databaseSettings.timeTravelDiscoveryQueryTimeout()
      );
    }
  }
}
