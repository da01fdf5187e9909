/*
 * Runs the version query of an emulated time travel over JDBC and maps each table to its current
 * version. The parent supplies the SQL fragment, the table indexes and the timeout. The fragment
 * becomes an executable query with the configuration's dialect, then runs through JdbcQueryUtil on
 * the configuration's connection holder. Each row carries a table index in column 1, a version in
 * column 2 and a number in column 3. When that number is 0, the row gets the description's
 * empty-table version.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.AEmulatedTimeTravelFetcher;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.InternalEmulatedTimeTravelDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the versions of the tables of an emulated time travel through JDBC.
 */
public class JdbcEmulatedTimeTravelFetcher extends AEmulatedTimeTravelFetcher {

  private final IJdbcConfiguration configuration;

  public JdbcEmulatedTimeTravelFetcher(
      final IJdbcConfiguration configuration, final Duration timeTravelQueryTimeout) {
    super(timeTravelQueryTimeout);
    this.configuration = configuration;
  }

  @Override
  protected ISqlDialect getSqlDialect() {
    return configuration.getDialect();
  }

  @Override
  protected String getDatabaseQualifier() {
    return "jdbc";
  }

  @Override
  protected EmulatedTimeTravelInformation doFetchTimeTravelInformation(
      final InternalEmulatedTimeTravelDescription description,
      final Map<Integer, NamedExternalTable> tablesByIndex,
      final SqlFragment sqlFragment) {
    // Map.of() supplies no named parameters, so every value must already be positional in the
    // fragment.
    final ExecutableQueryWithPositionalParameters query =
        ExecutableQueryWithPositionalParameters.from(
            getSqlDialect(), sqlFragment, Map.of(), timeTravelQueryTimeout);
    final Map<NamedExternalTable, Object> versions = new HashMap<>();
    // Closing the holder releases the result set even if reading fails. An SQLException is
    // rewrapped with the SQL text.
    try (ResultSetHolder holder =
        JdbcQueryUtil.runQuery(
            JdbcQueryUtil.buildQueryWorkerFactory(configuration),
            configuration.getConnectionHolder(),
            query)) {
      final ResultSet result = holder.getResultSet();
      while (result.next()) {
        final NamedExternalTable table = tablesByIndex.get(result.getInt(1));
        // When column 3 is 0, column 2 is never read. For every other row, the class of the
        // empty-table version decides how column 2 is read.
        final Object version =
            result.getLong(3) == 0
                ? description.getEmptyTableVersion()
                : readVersion(result, description.getEmptyTableVersion().getClass());
        // If a table appears in several rows, the last row read sets its version.
        versions.put(table, version);
      }
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException(
          "Failed to read the versions of the tables: " + query.getSql(), e);
    }
    // Map.copyOf gives an unmodifiable map and throws on any null key or value.
    return new EmulatedTimeTravelInformation(description, Map.copyOf(versions));
  }

  /**
   * Long and Integer use the primitive getters so the boxed type matches the empty-table version;
   * these getters return 0 for SQL NULL. Dates go through getObject with the class so the driver
   * converts them. Any other class gets the driver's default Java object.
   */
  private static Object readVersion(final ResultSet result, final Class<?> versionClass)
      throws SQLException {
    if (versionClass == Long.class) {
      return result.getLong(2);
    } else if (versionClass == Integer.class) {
      return result.getInt(2);
    } else if (versionClass == LocalDate.class || versionClass == LocalDateTime.class) {
      return result.getObject(2, versionClass);
    }
    return result.getObject(2);
  }
}
