package com.ixdaro.database.bigquery.private_;

import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryRunner;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import lombok.Getter;

/**
 * The implementation of {@link IDatabaseDataVersion} for Bigquery.
 *
 */
@Getter
public class BigqueryDataVersion extends ASqlDataVersion {

  private final BigqueryConfiguration configuration;

  private final BigqueryDatabaseSettings databaseSettings;

  /**
   * May be null; in that case getTimeTravelInformation always returns null, whatever the settings
   * say.
   */
  @Nullable
  private final ITimeTravelService timeTravelService;

  /**
   * Constructor of {@link BigqueryDataVersion}.
   *
   * @param configuration the database's configuration.
   * @param databaseSettings the parameters of the database.
   * @param dataSchema the data schema associated to this version.
   * @param epoch the epoch associated to this version.
   * @param schemaVersion the schema version associated to this version.
   * @param dictionaryProvider the dictionary manager associated to this database.
   * @param timeTravelService the service to retrieve time travel information.
   */
  public BigqueryDataVersion(
      final BigqueryConfiguration configuration,
      final BigqueryDatabaseSettings databaseSettings,
      final SqlDataSchema dataSchema,
      final IEpoch epoch,
      final int schemaVersion,
      final IDomainDictionaryProvider dictionaryProvider,
      @Nullable final ITimeTravelService timeTravelService
  ) {
    super(dataSchema, epoch, schemaVersion, dictionaryProvider);
    this.configuration = configuration;
    this.databaseSettings = databaseSettings;
    this.timeTravelService = timeTravelService;
  }

  @Override
  public BigqueryQueryRunner getQueryRunner() {
    // Each call builds a new runner bound to this version, so runners are not shared or cached
    // here.
    return new BigqueryQueryRunner(this);
  }

  @Nullable
  @Override
  public ITimeTravelInformation getTimeTravelInformation() {
    // Both conditions must hold: a service must be present and the settings must enable time
    // travel. If either fails, the result is null.
    if (this.timeTravelService != null && this.databaseSettings.useTimeTravel()) {
      // A snapshot is taken on every call; this class does not keep it.
      return this.timeTravelService.takeTimeTravelInformationSnapshot();
    }

    return null;
  }

  @Override
  public BigqueryDatabaseSettings getDatabaseSettings() {
    return this.databaseSettings;
  }

}
