/*
 * Builds the timestamp-based time-travel service for a Snowflake schema. It pairs the schema's
 * external table names with a fetcher built on the shared configuration and with that
 * configuration's settings. Once the inherited flow selects an external update timestamp, the
 * provider compares it with the reference from nowWithMaxLagMargin(). If the timestamp is later,
 * it blocks the calling thread for the configured lastAlteredMargin before returning.
 */
package com.ixdaro.database.snowflake.internal;

import com.ixdaro.database.snowflake.api.SnowflakeDirectQuerySettings;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.snowflake.private_.query.timetravel.SnowflakeTimeTravelFetcher;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.query.timetravel.TimestampExternalVersionProvider;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.time.Instant;
import java.util.Collection;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class DefaultTimeTravelServiceFactory
    implements ISqlTimeTravelServiceFactory<ITimeTravelService.ITimestampTimeTravelService> {

  private final SnowflakeConfiguration configuration;

  @Override
  public ITimeTravelService.ITimestampTimeTravelService build(SqlDataSchema schema) {
    // Each build call creates a new fetcher and provider, so the only thing two services share is
    // the configuration instance.
    return new SnowflakeExternalVersionProvider(
        TimeTravelServiceUtils.extractTableNames(schema),
        new SnowflakeTimeTravelFetcher(configuration),
        configuration.getSettings());
  }

  private static class SnowflakeExternalVersionProvider extends TimestampExternalVersionProvider {
    private final SnowflakeDirectQuerySettings settings;

    public SnowflakeExternalVersionProvider(
        Collection<NamedExternalTable> tableNames,
        ITimeTravelService.ITimeTravelTimestampFetcher timestampFetcher,
        SnowflakeDirectQuerySettings settings) {
      super(tableNames, timestampFetcher);
      this.settings = settings;
    }

    @Override
    protected void onExternalTimestampSelected(Instant externalUpdatedTimestamp) {
      // The reference instant comes from the inherited helper, so how large the margin is depends
      // on the base class.
      final var now = nowWithMaxLagMargin();
      if (externalUpdatedTimestamp.isAfter(now)) {
        try {
          // The timestamp is too recent: wait for the configured margin before going on
          Thread.sleep(settings.lastAlteredMargin().toMillis());
        } catch (InterruptedException e) {
          // Restore the interrupt flag before wrapping, so code further up can still see the
          // interruption. The override cannot throw the checked exception, so it is rethrown
          // unchecked.
          Thread.currentThread().interrupt();
          throw new IxdaRoRuntimeException(e);
        }
      }
    }
  }
}
