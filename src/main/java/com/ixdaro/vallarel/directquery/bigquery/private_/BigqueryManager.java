/*
 * Manages the BigQuery client behind a DirectQuery connection. Connecting goes from credentials to
 * BigQueryOptions, then to a BigQuery client, then to a BigqueryConfiguration. The base manager
 * stores that configuration and later hands it to createDatabaseHolder and to table discovery.
 * connectToBigquery adds database settings and a holder on top of the configuration-only path that
 * setConfigAndSettingsConnectionToBigquery provides. listTables and rawDiscover both read
 * config(), so they rely on a configuration having been stored.
 */
package com.ixdaro.vallarel.directquery.bigquery.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.vallarel.application.private_.directquery.sql.ASqlDatabaseManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.agg.SingleValueSqlAggregationFunction;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.internal.BigqueryDiscoverer;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.NoCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** HandlerManager for DirectQuery Bigquery queries. */
public class BigqueryManager
    extends ASqlDatabaseManager<BigqueryConfiguration, BigqueryDatabaseSettings> {
  /** System property naming a REST root (e.g. {@code http://127.0.0.1:9050}) used instead of Google's. */
  public static final String HOST_PROPERTY = "ixdaro.bigquery.host";

  /**
   * Create a new BigqueryManager.
   *
   * @param dataManager the data manager for which this instance processes queries
   */
  public BigqueryManager(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(
      BigqueryConfiguration bigQueryConfig, BigqueryDatabaseSettings bigQuerySettings) {
    // Each call yields a new holder wrapping the given configuration and settings.
    return new BigqueryDatabaseHolder(bigQueryConfig, bigQuerySettings);
  }

  @Override
  protected InternalTableDescription rawDiscover(SqlTableId tableId) {
    // Discovery uses the stored configuration and discoverer settings, with the table id converted
    // to BigQuery's form.
    return BigqueryDiscoverer.fromTableId(
        config(), getDiscovererSettings(), toInternalTableId(tableId));
  }

  @Override
  public Map<String, Map<String, List<String>>> listTables() {
    // iterateAll follows page tokens, so every dataset the client lists is walked across all
    // pages. One table listing is requested per dataset.
    final Page<Dataset> datasetPage = config().getBigquery().listDatasets();
    // For example, datasets sales (tables orders, items) and hr (table staff) give {sales=[orders,
    // items], hr=[staff]}. A dataset with no tables gets no key, because grouping only sees table
    // ids.
    final Map<String, List<String>> projectTables =
        toStream(datasetPage.iterateAll())
            .flatMap(
                dataset ->
                    toStream(
                        config().getBigquery().listTables(dataset.getDatasetId()).iterateAll()))
            .map(TableInfo::getTableId)
            .collect(
                Collectors.groupingBy(
                    TableId::getDataset,
                    Collectors.mapping(TableId::getTable, Collectors.toUnmodifiableList())));
    // The outer map always has exactly one entry, keyed by the client's project id.
    return Map.of(projectId(), projectTables);
  }

  public void connectToBigquery(
      Path credentials,
      Duration maxQueryTimeout,
      BigqueryDatabaseSettings settings,
      DiscovererSettings discovererSettings,
      boolean useCache) {
    // The configuration is stored before the holder is set up, and the same object is passed on to
    // the holder.
    final BigqueryConfiguration bigQueryConfig =
        setConfigAndSettingsConnectionToBigquery(credentials, maxQueryTimeout, discovererSettings, useCache);
    setConnectionUsingDatabaseHolder(bigQueryConfig, settings);
  }

  public BigqueryConfiguration setConfigAndSettingsConnectionToBigquery(
      Path credentials,
      Duration maxQueryTimeout,
      DiscovererSettings discovererSettings,
      boolean useCache) {
    final BigqueryConfiguration configuration = setupBigQueryConfiguration(credentials, maxQueryTimeout, useCache);
    // Stores the configuration and discoverer settings in the base manager without building a
    // database holder. The configuration is returned so connectToBigquery can reuse it.
    setConfigAndSettingsConnection(configuration, discovererSettings);
    return configuration;
  }
  
  private BigqueryConfiguration setupBigQueryConfiguration(
      Path credentials,
      Duration maxQueryTimeout,
      boolean useCache) {
    final GoogleCredentials parsedCredentials = parseCredentials(credentials);
    // Credentials are parsed before the host override is checked. A bad credentials path therefore
    // fails with BadArgumentException even when the override would later replace the credentials
    // with NoCredentials.
    final BigQueryOptions.Builder options = BigQueryOptions.newBuilder().setCredentials(parsedCredentials);
    // Seam for a local stand-in service: a REST root given by a system property, sent no credentials.
    Optional.ofNullable(System.getProperty(HOST_PROPERTY))
        .ifPresent(host -> options.setHost(host).setCredentials(NoCredentials.getInstance()));
    // The client's project id comes from these options, and listTables reports it as its single
    // key.
    final BigQuery bigquery = options.build().getService();
    final BigqueryConfiguration bigQueryConfig =
        new BigqueryConfiguration(bigquery, maxQueryTimeout, useCache);
    // Every configuration built here gets the single-value aggregation function before it is
    // returned.
    bigQueryConfig.addAggregationFunction(new SingleValueSqlAggregationFunction());
    return bigQueryConfig;
  }

  private String projectId() {
    // Read from the options of the client held in the stored configuration.
    return config().getBigquery().getOptions().getProjectId();
  }

  private GoogleCredentials parseCredentials(Path credentialPath) {
    try {
      // A null path, which comes from a null connection URL, selects application default
      // credentials instead of a file.
      if (credentialPath == null) {
        return GoogleCredentials.getApplicationDefault();
      } else {
        // try-with-resources closes the file stream even when parsing fails.
        try (InputStream inputStream = Files.newInputStream(credentialPath)) {
          return GoogleCredentials.fromStream(inputStream);
        }
      }
    } catch (IOException e) {
      // Any IOException from either branch becomes a BadArgumentException that keeps the cause.
      // Its message names either the file path or application default credentials.
      throw new BadArgumentException(
          "Cannot connect to BigQuery using "
              + (credentialPath == null
                  ? "application default credentials"
                  : credentialPath.toString()),
          e);
    }
  }

  private static <T> Stream<T> toStream(Iterable<T> iterable) {
    // The false argument requests a sequential stream; paged iterables are read as the stream is
    // consumed.
    return StreamSupport.stream(iterable.spliterator(), false);
  }

  private TableId toInternalTableId(SqlTableId tableId) {
    // Catalog maps to project, schema to dataset and table name to table, so a SqlTableId without
    // a catalog passes a null project.
    return TableId.of(tableId.getCatalogName(), tableId.getSchemaName(), tableId.getTableName());
  }
}
