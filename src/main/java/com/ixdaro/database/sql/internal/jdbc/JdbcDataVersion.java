/*
 * Holds one version of a JDBC database: its schema, epoch and dictionaries, which go to the base
 * class, plus the configuration, settings and optional time travel service that queries on this
 * version need. Queries and time travel information are both produced on demand from this state.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryRunner;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import lombok.Getter;

/**
 * A version of a JDBC database.
 */
@Getter
public class JdbcDataVersion extends ASqlDataVersion {

  private final AJdbcConfiguration<?> configuration;
  private final IDatabaseSettings databaseSettings;
  /**
   * Null when the database has no time travel. getTimeTravelInformation then returns null as well.
   */
  @Nullable private final ITimeTravelService timeTravelService;

  public JdbcDataVersion(
      final AJdbcConfiguration<?> configuration,
      final IDatabaseSettings databaseSettings,
      final SqlDataSchema databaseSchema,
      final IEpoch epoch,
      final int schemaVersion,
      @Nullable final IDomainDictionaryProvider dictionaryProvider,
      @Nullable final ITimeTravelService timeTravelService) {
    super(databaseSchema, epoch, schemaVersion, dictionaryProvider);
    this.configuration = configuration;
    this.databaseSettings = databaseSettings;
    this.timeTravelService = timeTravelService;
  }

  @Override
  public JdbcQueryRunner getQueryRunner() {
    // A new runner on each call, bound to this version, so it sees this version's schema and
    // settings.
    return new JdbcQueryRunner(this);
  }

  @Override
  @Nullable
  public ITimeTravelInformation getTimeTravelInformation() {
    // A fresh snapshot is taken on each call rather than cached.
    return timeTravelService == null ? null : timeTravelService.takeTimeTravelInformationSnapshot();
  }
}
