/*
 * Builds a Snowflake time-travel version provider for a SQL schema each time build is called.
 * build creates one database-time supplier and hands it to both the timestamp fetcher and the
 * provider, so both read the same database clock, while System::nanoTime serves as the local
 * clock. The nested provider's create method either fetches fresh time-travel information for the
 * schema's tables or, when a previous provider exists, asks it for updated information. It then
 * initializes the new provider with that result before returning it.
 */
package com.ixdaro.database.snowflake.internal;

import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.snowflake.private_.query.timetravel.SnowflakeCurrentTimeSupplier;
import com.ixdaro.database.snowflake.private_.query.timetravel.SnowflakeTimeTravelFetcher;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelExternalTimestampInformation;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.query.timetravel.TimestampExternalVersionProvider;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;
import com.ixdaro.tech.core.internal.time.ICurrentTimeSupplier;
import com.ixdaro.tech.core.internal.time.INanoTimeSupplier;

import java.time.Duration;
import java.util.Collection;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Default implementation of native time traveling for Snowflake databases.
 *
 */
@RequiredArgsConstructor
class DefaultNativeTimeTravelServiceFactory
    implements ISqlTimeTravelServiceFactory<ITimeTravelService.ITimestampTimeTravelService> {
  private final SnowflakeConfiguration configuration;

  /**
   * Timeout passed to both the database-time supplier and the fetcher for the discovery queries
   * they run.
   */
  private final Duration timeTravelDiscoveryQueryTimeout;

  @Override
  public @Nullable TimestampExternalVersionProvider build(
      SqlDataSchema schema, @Nullable ITimeTravelService previousTimeTravelService) {
    final ICurrentTimeSupplier timeSupplier =
        new SnowflakeCurrentTimeSupplier(configuration, this.timeTravelDiscoveryQueryTimeout);
    // The previous service is cast to TimestampExternalVersionProvider, so a non-null previous
    // service of another type fails with a ClassCastException; null leads to a fresh fetch.
    return SnowflakeExternalVersionProvider.create(
        new SnowflakeTimeTravelFetcher(
            configuration,
            this.timeTravelDiscoveryQueryTimeout,
            System::nanoTime,
            timeSupplier),
        TimeTravelServiceUtils.extractTableNames(schema),
        System::nanoTime,
        timeSupplier,
        (TimestampExternalVersionProvider) previousTimeTravelService);
  }

  private static class SnowflakeExternalVersionProvider extends TimestampExternalVersionProvider {

    public SnowflakeExternalVersionProvider(
        Collection<NamedExternalTable> tableNames,
        ITimeTravelService.ITimeTravelTimestampFetcher timestampFetcher,
        INanoTimeSupplier systemClock,
        ICurrentTimeSupplier databaseTimeSupplier) {
      super(tableNames, timestampFetcher, systemClock, databaseTimeSupplier);
    }

    /**
     * Returning true opts this provider in to the superclass's clamping against the database clock
     * supplier.
     */
    @Override
    protected boolean shouldClampToDatabaseClock() {
      return true;
    }

    private static TimestampExternalVersionProvider create(
        ITimeTravelService.ITimeTravelTimestampFetcher timestampFetcher,
        Collection<NamedExternalTable> tableNames,
        INanoTimeSupplier systemClock,
        ICurrentTimeSupplier databaseTimeSupplier,
        @Nullable TimestampExternalVersionProvider previousProvider) {
      final TimeTravelExternalTimestampInformation newInformation;

      // A first build has no earlier state, so information is fetched for all table names; a
      // rebuild lets the previous provider derive the update from its own state.
      if (previousProvider == null) {
        newInformation = timestampFetcher.fetchTimeTravelInformation(tableNames);
      } else {
        newInformation = previousProvider.updatedTravelInformation(timestampFetcher, tableNames);
      }

      final TimestampExternalVersionProvider provider =
          new SnowflakeExternalVersionProvider(
              tableNames, timestampFetcher, systemClock, databaseTimeSupplier);
      // Information is set right after construction, so the returned provider is always
      // initialized.
      provider.initTravelInformation(newInformation);
      return provider;
    }
  }
}
