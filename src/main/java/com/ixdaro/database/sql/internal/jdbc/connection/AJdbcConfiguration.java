package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import jakarta.annotation.Nullable;

import java.sql.Connection;
import java.time.Duration;
import java.util.List;

/**
 * Configuration of a JDBC database reached through a connection pool. The feeding queries use the
 * same pool unless a subclass gives another one.
 *
 * @param <P> the type of the connection pool
 */
public abstract class AJdbcConfiguration<P extends AJdbcConnectionPool> extends ASqlConfiguration
    implements IJdbcConfiguration {

  /** The pool of the query connections. */
  protected final P connectionPool;

  protected AJdbcConfiguration(
      final ISqlDialect sqlDialect, final Duration maxQueryTimeout, final P connectionPool) {
    super(sqlDialect, maxQueryTimeout);
    this.connectionPool = connectionPool;
  }

  @Override
  public abstract IJdbcFlavor getSqlFlavor();

  @Override
  public Connection openConnection() {
    return connectionPool.openConnection();
  }

  @Override
  public IJdbcConnectionHolder getConnectionHolder() {
    return new JdbcConnectionHolder(connectionPool::openConnection, connectionPool::evictConnection);
  }

  @Override
  public Connection openFeedingConnection() {
    return openConnection();
  }

  @Override
  public IJdbcConnectionHolder getFeedingConnectionHolder() {
    return getConnectionHolder();
  }

  /** @return the pools other than the main one, closed with it */
  protected List<AJdbcConnectionPool> extraPools() {
    return List.of();
  }

  @Override
  public void close() {
    final AJdbcConnectionPool[] pools = extraPools().toArray(new AJdbcConnectionPool[0]);
    try {
      connectionPool.close();
    } catch (final RuntimeException e) {
      closePoolsSuppressing(e, pools);
      throw e;
    }
    for (final AJdbcConnectionPool pool : pools) {
      pool.close();
    }
  }

  /**
   * Closes the pools (null ones skipped), adding their failures to the given exception.
   */
  public static void closePoolsSuppressing(
      final RuntimeException exception, @Nullable final AJdbcConnectionPool... pools) {
    if (pools == null) {
      return;
    }
    for (final AJdbcConnectionPool pool : pools) {
      if (pool == null) {
        continue;
      }
      try {
        pool.close();
      } catch (final RuntimeException e) {
        exception.addSuppressed(e);
      }
    }
  }
}
