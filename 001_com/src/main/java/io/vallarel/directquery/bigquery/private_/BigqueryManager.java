package io.vallarel.directquery.bigquery.private_;

import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.internal.BigqueryDiscoverer;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.database.sql.internal.reagg.impl.SumProductReAggregationFunction;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;

import io.vallarel.runtime.internal.DataManager;
import io.vallarel.runtime.private_.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.runtime.private_.directquery.plugin.DirectQueryPlugin;
import io.vallarel.runtime.private_.directquery.sql.ASqlDatabaseManager;
import io.vallarel.runtime.private_.directquery.sql.agg.SingleValueSqlAggregationFunction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Manager for BigQuery.
 *
 */
public class BigqueryManager extends ASqlDatabaseManager<BigqueryConfiguration, BigqueryDatabaseSettings> {

	/**
	 * Creates an instance.
	 * 
	 * @param dataManager associated to this manager
	 */
	public BigqueryManager(final DataManager dataManager) {
		super(dataManager);
	}

	@Override
	protected ASqlCompositeDatabaseHolder createDatabaseHolder(final BigqueryConfiguration configuration, final BigqueryDatabaseSettings settings) {
		return new BigqueryDatabaseHolder(configuration, settings);
	}

	/**
	 * The catalog maps to the BigQuery project, the schema to the dataset and the table name to
	 * the table.
	 */
	protected InternalTableDescription rawDiscover(final SqlTableId tableId) {
		return BigqueryDiscoverer.fromTableId(
				config(),
				getDiscovererSettings(),
				toInternalTableId(tableId));

	}

	/**
	 * The result is keyed as project, then dataset, then table names. There is one listTables
	 * request per dataset, and iterateAll follows every page. Datasets with no tables are absent,
	 * because grouping starts from tables. For example, datasets d1 {a, b} and d2 {} in project p
	 * give {p: {d1: [a, b]}}.
	 */
	public Map<String, Map<String, List<String>>> listTables() {
		final Page<Dataset> datasetPage = config().getBigquery().listDatasets();

		final Map<String, List<String>> projectTables = toStream(datasetPage.iterateAll())
				.flatMap(dataset -> toStream(config().getBigquery().listTables(dataset.getDatasetId()).iterateAll()))
				.map(TableInfo::getTableId)
				.collect(Collectors.groupingBy(
						TableId::getDataset,
						Collectors.mapping(TableId::getTable, Collectors.toUnmodifiableList())));


		// The result always holds exactly one project: the one the client was built for. The
		// returned maps are unmodifiable.
		return Map.of(projectId(), projectTables);
	}

	/**
	 * Connects to BigQuery
	 *
	 * @param credentials Path of the credentials used to connect to Bigquery
	 * @param maxQueryTimeout How long to wait before a query is deemed to have timed out
	 * @param settings The databaseSettings of the Bigquery database
	 * @param discovererSettings the discovererSettings of the BigQueryDiscoverer
	 * @param useCache parameter for BigQuery cache
	 */
	public void connectToBigquery(
			final Path credentials, final Duration maxQueryTimeout,
			final BigqueryDatabaseSettings settings,
			final DiscovererSettings discovererSettings,
			final boolean useCache) {
		// The configuration has to be set before the database holder is created from it.
		final BigqueryConfiguration bigQueryConfig =
				setConfigAndSettingsConnectionToBigquery(credentials, maxQueryTimeout, discovererSettings, useCache);
		setConnectionUsingDatabaseHolder(bigQueryConfig, settings);
	}

	/**
	 * Connects to BigQuery but does not create the associated BigqueryDatabase.
	 *
	 * @param credentials Path of the credentials used to connect to Bigquery
	 * @param maxQueryTimeout How long to wait before a query is deemed to have timed out
	 * @param discovererSettings The discovererSettings of the BigqueryDiscoverer
	 * @param useCache parameter for BigQuery cache
	 * @return The BigqueryConfiguration with the connection
	 */
	public BigqueryConfiguration setConfigAndSettingsConnectionToBigquery(
			final Path credentials, final Duration maxQueryTimeout,
			final DiscovererSettings discovererSettings,
			final boolean useCache) {
		final BigqueryConfiguration configuration = setupBigQueryConfiguration(credentials, maxQueryTimeout, useCache);
		setConfigAndSettingsConnection(configuration, discovererSettings);
		return configuration;
	}

	private BigqueryConfiguration setupBigQueryConfiguration(
			final Path credentials, final Duration maxQueryTimeout, final boolean useCache) {
		// Credentials are resolved before the client is built, so a bad path or missing defaults
		// fails here with a BadArgumentException.
		final GoogleCredentials parsedCredentials = parseCredentials(credentials);

		final BigQuery bigquery = BigQueryOptions.newBuilder()
				.setCredentials(parsedCredentials)
				.build()
				.getService();

		final BigqueryConfiguration bigQueryConfig = new BigqueryConfiguration(bigquery, maxQueryTimeout, useCache);


		// Each sum-product key gets both an aggregation function and a matching re-aggregation
		// function. The single-value function is registered once.
		DirectQueryPlugin.VALLAREL_SUM_PRODUCT_KEYS.forEach(key -> {
			bigQueryConfig.addAggregationFunction(new SqlSumProductAggregationFunction(key));
			bigQueryConfig.addReAggregationFunction(new SumProductReAggregationFunction(key));
		});
		bigQueryConfig.addAggregationFunction(new SingleValueSqlAggregationFunction());
		return bigQueryConfig;
	}

	private String projectId() {
		return config().getBigquery().getOptions().getProjectId();
	}

	private GoogleCredentials parseCredentials(final Path credentialPath) {
		try {
			// With no path, the environment's application default credentials are used.
			if (credentialPath == null) {
				return GoogleCredentials.getApplicationDefault();
			}

			// The stream is closed once the credentials are parsed.
			try (final InputStream inputStream = Files.newInputStream(credentialPath)) {
				return GoogleCredentials.fromStream(inputStream);
			}
		} catch (final IOException e) {
			// The message names the source that failed: either the file path or the application
			// default credentials.
			throw new BadArgumentException(
					"Cannot connect to BigQuery using "
							+ (credentialPath == null ? "application default credentials" : credentialPath.toString()),
					e);
		}
	}

	private static <T> Stream<T> toStream(Iterable<T> iterable) {
		// The stream is sequential.
		return StreamSupport.stream(iterable.spliterator(), false);
	}

	private TableId toInternalTableId(SqlTableId tableId) {
		return TableId.of(tableId.getCatalogName(), tableId.getSchemaName(), tableId.getTableName());
	}

}
