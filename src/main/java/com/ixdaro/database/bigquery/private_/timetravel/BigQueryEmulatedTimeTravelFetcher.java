/*
 * Runs the SQL fragment built by the base class as one BigQuery query job, with no retry, and maps
 * each result row to a table version. The base class supplies the fragment and the index-to-table
 * map; the row's first column picks the table and the last two decide the version, read in the
 * class of the description's empty-table version. The collected map is returned as an unmodifiable
 * copy.
 */
package com.ixdaro.database.bigquery.private_.timetravel;

import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryUtil;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.AEmulatedTimeTravelFetcher;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.InternalEmulatedTimeTravelDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.TableResult;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the versions of the tables of an emulated time travel from BigQuery with one query job; each
 * result row holds the index of a table, its greatest version and its number of rows.
 */
public class BigQueryEmulatedTimeTravelFetcher extends AEmulatedTimeTravelFetcher {

  private final BigqueryConfiguration configuration;

  /**
   * @param configuration the BigQuery configuration
   * @param timeTravelQueryTimeout the timeout of the query
   */
  public BigQueryEmulatedTimeTravelFetcher(
      final BigqueryConfiguration configuration, final Duration timeTravelQueryTimeout) {
    // The base class keeps this duration as timeTravelQueryTimeout, which becomes the job timeout
    // when the query is built.
    super(timeTravelQueryTimeout);
    this.configuration = configuration;
  }

  @Override
  protected ISqlDialect getSqlDialect() {
    return configuration.getSqlFlavor().sqlDialect();
  }

  @Override
  protected String getDatabaseQualifier() {
    return BigqueryConfiguration.BIGQUERY_QUALIFIER;
  }

  @Override
  protected EmulatedTimeTravelInformation doFetchTimeTravelInformation(
      final InternalEmulatedTimeTravelDescription description,
      final Map<Integer, NamedExternalTable> tablesByIndex,
      final SqlFragment sqlFragment) {
    // The same dialect from getSqlDialect renders the fragment, so the SQL matches the configured
    // flavor.
    final ExecutableQueryWithNamedParameters query =
        ExecutableQueryWithNamedParameters.from(
            getSqlDialect(), sqlFragment, Map.of(), timeTravelQueryTimeout);
    final TableResult result;
    try {
      result =
          BigqueryQueryUtil.executeQueryJob(
              configuration.getBigquery(),
              BigqueryQueryUtil.createQueryJobInfo(configuration, query));
    } catch (InterruptedException e) {
      // An interrupt while waiting for the job becomes an unchecked exception carrying the SQL
      // text.
      throw new IxdaRoRuntimeException(
          "Interrupted while reading the versions of the tables: " + query.getSql(), e);
    }
    final Map<NamedExternalTable, Object> versions = new HashMap<>();
    for (final FieldValueList row : result.iterateAll()) {
      // The index arrives as a BigQuery long and is narrowed to int to match the keys of
      // tablesByIndex.
      final NamedExternalTable table = tablesByIndex.get((int) row.get(0).getLongValue());
      // A row count of zero means the table is empty, so the description's empty-table version is
      // used and column 1 is not read. If two rows share an index, the later one wins.
      final Object version =
          row.get(2).getLongValue() == 0
              ? description.getEmptyTableVersion()
              : readVersion(row.get(1), description.getEmptyTableVersion().getClass());
      versions.put(table, version);
    }
    return new EmulatedTimeTravelInformation(description, Map.copyOf(versions));
  }

  /** Reads a version in the class of the version of an empty table. */
  private static Object readVersion(final FieldValue value, final Class<?> versionClass) {
    // Each branch converts to the exact class of the empty-table version. For example, a Long
    // empty version makes every version a long, and dates are parsed from ISO-8601 text. Any other
    // class gets the raw value from getValue.
    if (versionClass == Long.class) {
      return value.getLongValue();
    } else if (versionClass == Integer.class) {
      return (int) value.getLongValue();
    } else if (versionClass == LocalDate.class) {
      return LocalDate.parse(value.getStringValue());
    } else if (versionClass == LocalDateTime.class) {
      return LocalDateTime.parse(value.getStringValue());
    }
    return value.getValue();
  }
}
