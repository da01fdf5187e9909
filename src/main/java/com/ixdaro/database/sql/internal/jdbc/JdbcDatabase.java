/*
 * Wires a JDBC database out of factories. The four-argument constructor derives an emulated time
 * travel factory from the settings, or none. The next constructor wraps that factory in a version
 * factory and a version accessor factory. The last one hands everything to the base class, which
 * builds the accessor and its first version. Each later version receives the previous version's
 * time travel service, so emulated time travel can start from the last snapshot.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.DatabaseUtils;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.api.IDatabaseTimeTravelSettings;
import com.ixdaro.database.sql.internal.ASqlDatabase;
import com.ixdaro.database.sql.internal.ASqlVersionAccessorFactory;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import java.time.Duration;

/**
 * An external database reached through JDBC.
 */
public class JdbcDatabase extends ASqlDatabase<AJdbcConfiguration<?>, JdbcDataVersion> {

  private static final String DATABASE_QUALIFIER = "JDBC";

  /** A database with emulated time travel when its settings describe one. */
  public JdbcDatabase(
      final AJdbcConfiguration<?> configuration,
      final IDatabaseSettings settings,
      final InternalSchemaDescription schemaDescription,
      final CreationContext creationContext) {
    // When the settings describe no emulated time travel, from returns null and the versions have
    // no time travel service.
    this(
        configuration,
        settings,
        schemaDescription,
        creationContext,
        DefaultEmulatedTimeTravelServiceFactory.from(configuration, settings));
  }

  /** A database whose versions use that time travel ({@code null} for none). */
  public JdbcDatabase(
      final AJdbcConfiguration<?> configuration,
      final IDatabaseSettings settings,
      final InternalSchemaDescription schemaDescription,
      final CreationContext creationContext,
      @Nullable final ISqlTimeTravelServiceFactory<?> timeTravelServiceFactory) {
    // The same time travel factory is shared by every version this database builds.
    this(
        configuration,
        settings,
        schemaDescription,
        creationContext,
        new DefaultVersionAccessorFactory(
            creationContext,
            new DefaultVersionFactory<>(configuration, settings, timeTravelServiceFactory)));
  }

  public JdbcDatabase(
      final AJdbcConfiguration<?> configuration,
      final IDatabaseSettings settings,
      final InternalSchemaDescription schemaDescription,
      final CreationContext creationContext,
      final ASqlVersionAccessorFactory<JdbcDataVersion> versionAccessorFactory) {
    // The supplier is called once, in the base constructor, so each instance gets its own id with
    // the JDBC qualifier.
    super(
        configuration,
        settings,
        schemaDescription,
        creationContext,
        versionAccessorFactory,
        () -> DatabaseId.create(DATABASE_QUALIFIER));
    // Runs only after the base constructor has built the accessor and its first version.
    DatabaseUtils.checkDirectQueryLicense();
  }

  /** Builds the version accessor of a JDBC database. */
  public static class DefaultVersionAccessorFactory
      extends ASqlVersionAccessorFactory<JdbcDataVersion> {

    public DefaultVersionAccessorFactory(
        final CreationContext creationContext,
        final ISqlDataVersionFactory<JdbcDataVersion> versionFactory) {
      super(creationContext, versionFactory);
    }

    @Override
    protected ISqlVersionAccessor<JdbcDataVersion> build(
        final SqlDataSchema dataSchema, @Nullable final IDomainDictionaryProvider dictionaryProvider) {
      // The empty braces create an anonymous subclass of ASqlVersionAccessor.
      final ASqlVersionAccessor<JdbcDataVersion> accessor =
          new ASqlVersionAccessor<>(
              creationContext, dictionaryProvider, dataSchema.getDatabaseId(), versionFactory) {};
      // The first version is created before the accessor is returned. getCurrentSchema reads the
      // master head and relies on this.
      accessor.createNextVersion(dataSchema);
      return accessor;
    }
  }

  /**
   * Builds the versions of a JDBC database, each with its time travel service.
   *
   * @param <T> the type of the time travel service
   */
  public static class DefaultVersionFactory<T extends ITimeTravelService>
      implements ISqlDataVersionFactory<JdbcDataVersion> {

    private final AJdbcConfiguration<?> configuration;
    private final IDatabaseSettings settings;
    @Nullable private final ISqlTimeTravelServiceFactory<? extends T> timeTravelServiceFactory;

    public DefaultVersionFactory(
        final AJdbcConfiguration<?> configuration,
        final IDatabaseSettings settings,
        @Nullable final ISqlTimeTravelServiceFactory<? extends T> timeTravelServiceFactory) {
      this.configuration = configuration;
      this.settings = settings;
      this.timeTravelServiceFactory = timeTravelServiceFactory;
    }

    @Override
    public JdbcDataVersion build(
        final SqlDataSchema schema,
        final IEpoch epoch,
        final int schemaVersion,
        @Nullable final IDomainDictionaryProvider dictionaryProvider,
        @Nullable final ITimeTravelService previousTimeTravelService) {
      // With no factory the version gets a null service and reports no time travel information.
      final ITimeTravelService timeTravelService =
          timeTravelServiceFactory == null
              ? null
              : timeTravelServiceFactory.build(schema, previousTimeTravelService);
      return new JdbcDataVersion(
          configuration, settings, schema, epoch, schemaVersion, dictionaryProvider, timeTravelService);
    }
  }

  /** Emulated time travel on a JDBC database. */
  public static class DefaultEmulatedTimeTravelServiceFactory
      implements ISqlTimeTravelServiceFactory<EmulatedTimeTravelService> {

    private final AJdbcConfiguration<?> configuration;
    private final Duration timeTravelDiscoveryQueryTimeout;

    public DefaultEmulatedTimeTravelServiceFactory(
        final AJdbcConfiguration<?> configuration, final Duration timeTravelDiscoveryQueryTimeout) {
      this.configuration = configuration;
      this.timeTravelDiscoveryQueryTimeout = timeTravelDiscoveryQueryTimeout;
    }

    /** @return the factory, or {@code null} when the settings describe no emulated time travel */
    @Nullable
    public static DefaultEmulatedTimeTravelServiceFactory from(
        final AJdbcConfiguration<?> configuration, final IDatabaseSettings settings) {
      // Yields null both for settings without the time travel part and for a null description.
      // Native-only Snowflake settings therefore get no emulation here.
      if (!(settings instanceof IDatabaseTimeTravelSettings timeTravelSettings)
          || timeTravelSettings.emulatedTimeTravelDescription() == null) {
        return null;
      }
      return new DefaultEmulatedTimeTravelServiceFactory(
          configuration, timeTravelSettings.timeTravelDiscoveryQueryTimeout());
    }

    @Override
    @Nullable
    public EmulatedTimeTravelService build(
        final SqlDataSchema schema, @Nullable final ITimeTravelService previousTimeTravelService) {
      // Only an emulated predecessor passes on its snapshot. For the first version, or a
      // predecessor with another kind of service, the previous information is null.
      final EmulatedTimeTravelInformation previousInformation =
          previousTimeTravelService instanceof EmulatedTimeTravelService previous
              ? previous.takeTimeTravelInformationSnapshot()
              : null;
      // The description comes from the schema, which ASqlDatabase.toDataSchema filled from the
      // settings. The fetcher runs its discovery queries with the configured timeout.
      return EmulatedTimeTravelService.build(
          new JdbcEmulatedTimeTravelFetcher(configuration, timeTravelDiscoveryQueryTimeout),
          schema.getEmulatedTimeTravelDescription(),
          previousInformation);
    }
  }
}
