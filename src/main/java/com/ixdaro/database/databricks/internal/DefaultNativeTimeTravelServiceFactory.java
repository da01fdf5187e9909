/*
 * Builds the native Databricks time-travel version provider for a schema. Each build call creates
 * a new fetcher from the stored configuration, policy and discovery timeout, and extracts the
 * schema's table names. It then hands both, together with any snapshot taken from the previous
 * service, to DatabricksVersionProvider.build. The three fields are set once through the generated
 * constructor and shared by every build call.
 */
package com.ixdaro.database.databricks.internal;

import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksTimeTravelFetcher;
import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksTimeTravelTableVersionInformation;
import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksVersionProvider;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Default Databricks implementation of {@link ISqlTimeTravelServiceFactory} for {@link
 * DatabricksVersionProvider}.
 */
@RequiredArgsConstructor
public class DefaultNativeTimeTravelServiceFactory
    implements ISqlTimeTravelServiceFactory<DatabricksVersionProvider> {

  private final DatabricksConfiguration configuration;
  private final DatabricksDatabaseSettings.TimeTravelPolicy timeTravelPolicy;
  private final Duration timeTravelDiscoveryQueryTimeout;

  @Override
  public @Nullable DatabricksVersionProvider build(
      SqlDataSchema schema, @Nullable ITimeTravelService previousTimeTravelService) {

    // A non-null previous service is cast to DatabricksVersionProvider, so it must have come from
    // this kind of factory; any other type fails here with ClassCastException. A null previous
    // service gives a null snapshot, so the new provider receives no earlier table version
    // information.
    DatabricksTimeTravelTableVersionInformation previousInformation =
        previousTimeTravelService == null
            ? null
            : ((DatabricksVersionProvider) previousTimeTravelService)
                .takeTimeTravelInformationSnapshot();
    return DatabricksVersionProvider.build(
        new DatabricksTimeTravelFetcher(
            configuration, timeTravelPolicy, timeTravelDiscoveryQueryTimeout),
        TimeTravelServiceUtils.extractTableNames(schema),
        previousInformation);
  }
}
