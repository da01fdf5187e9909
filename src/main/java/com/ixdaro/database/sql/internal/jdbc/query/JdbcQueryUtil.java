/*
 * Runs a query with positional parameters as a JDBC prepared statement. buildQueryWorkerFactory
 * stores the configuration's flavor and maximum timeout in a QueryWorkerFactory. runQuery takes
 * the holder's connection, marks a statement as executing, and has the factory prepare the
 * statement before executing it. On success the statement, result set and holder go into a
 * ResultSetHolder, whose closing ends the execution and closes the holder. On failure runQuery
 * does that cleanup itself before rethrowing.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;

/**
 * Runs SQL queries on a JDBC connection.
 */
public final class JdbcQueryUtil {

  private JdbcQueryUtil() {}

  /**
   * Prepares the statements of a database: binds the parameters as its flavor asks and applies
   * the query timeout (bounded by the configuration's).
   */
  public static final class QueryWorkerFactory {

    private final IJdbcFlavor flavor;
    private final Duration maxQueryTimeout;

    QueryWorkerFactory(final IJdbcFlavor flavor, final Duration maxQueryTimeout) {
      this.flavor = flavor;
      this.maxQueryTimeout = maxQueryTimeout;
    }

    PreparedStatement prepare(
        final Connection connection, final ExecutableQueryWithPositionalParameters query)
        throws SQLException {
      final PreparedStatement statement = connection.prepareStatement(query.getSql());
      try {
        Duration timeout = query.getTimeout();
        // A missing query timeout falls back to the maximum, and a longer one is capped to it:
        // query 90 s with max 60 s gives 60 s, query 30 s gives 30 s, and query null with max null
        // stays null.
        if (timeout == null || (maxQueryTimeout != null && timeout.compareTo(maxQueryTimeout) > 0)) {
          timeout = maxQueryTimeout;
        }
        // Null or zero sets no timeout. JDBC takes whole seconds, and toSeconds truncates, so a
        // positive sub-second value is raised to 1: 1500 ms gives 1 s and 300 ms also gives 1 s.
        if (timeout != null && !timeout.isZero()) {
          statement.setQueryTimeout((int) Math.max(1, timeout.toSeconds()));
        }
        final List<Object> parameters = query.getParameters();
        // JDBC parameter indices start at 1, so element i of the list binds at i + 1. The flavor
        // maps each Java value to a JDBC value; its SQL type is passed when the flavor gives one,
        // otherwise the driver infers it.
        for (int i = 0; i < parameters.size(); i++) {
          final JdbcObject value = flavor.transformJavaObjectToJdbc(parameters.get(i));
          if (value.sqlType() != null) {
            statement.setObject(i + 1, value.value(), value.sqlType());
          } else {
            statement.setObject(i + 1, value.value());
          }
        }
        return statement;
      } catch (final SQLException | RuntimeException e) {
        // The caller never receives the statement on this path, so it is closed here before the
        // original exception is rethrown.
        statement.close();
        throw e;
      }
    }
  }

  /** @return the factory preparing the statements of the configuration's database */
  public static QueryWorkerFactory buildQueryWorkerFactory(final IJdbcConfiguration config) {
    return new QueryWorkerFactory(config.getSqlFlavor(), config.getMaxQueryTimeout());
  }

  /**
   * Runs the query on the holder's connection.
   *
   * @return the result, to close once read
   */
  public static ResultSetHolder runQuery(
      final QueryWorkerFactory workerFactory,
      final IJdbcConnectionHolder connectionHolder,
      final ExecutableQueryWithPositionalParameters query) {
    final Connection connection = connectionHolder.getOrOpenConnection();
    // This is paired with endStatementExecution: by the catch block below on failure, or by the
    // ResultSetHolder once the result is closed.
    connectionHolder.beginStatementExecution();
    PreparedStatement statement = null;
    try {
      // If prepare throws, statement stays null, and prepare has already closed its own statement.
      statement = workerFactory.prepare(connection, query);
      final ResultSet resultSet = statement.executeQuery();
      return new ResultSetHolder(statement, resultSet, connectionHolder);
    } catch (final SQLException | RuntimeException e) {
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (final SQLException closeError) {
        // A close failure is attached to the original exception instead of hiding it.
        e.addSuppressed(closeError);
      }
      connectionHolder.endStatementExecution();
      // The result would have closed the holder: without one, it is closed here.
      connectionHolder.close();
      // Runtime exceptions propagate unchanged; a checked SQLException is wrapped with the SQL
      // text.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new IxdaRoRuntimeException("Failed to run SQL query: " + query.getSql(), e);
    }
  }
}
