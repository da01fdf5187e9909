package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.AQueryComputer;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;

/** {@link AQueryComputer} for Clickhouse databases. */
public class ClickhouseQueryComputer extends
    AQueryComputer<ComputedQueryWithNamedParameters,
        ExecutableQueryWithNamedParameters> {

  /** {@code true} if the computed query should not contain a time travel information. */
  final boolean disableTimeTravel;

  /**
   * Private. Instances come only from the static factories, which take the SQL flavor from the
   * version's configuration.
   */
  private ClickhouseQueryComputer(final ISqlFlavor sqlFlavor,
      final UnifiedApiQuery apiQuery,
      final ClickhouseDataVersion version,
      boolean disableTimeTravel) {
    super(sqlFlavor, apiQuery, version);
    this.disableTimeTravel = disableTimeTravel;
  }

  /**
   * Builds a query computer that doesn't make time-travel queries
   * @param version the version for which the query should be queried
   * @param apiQuery the query to execute
   * @return the query computer
   */
  public static ClickhouseQueryComputer buildComputerWithoutTimeTravel(
      final ClickhouseDataVersion version,
      final UnifiedApiQuery apiQuery) {
    // With true, the SQL generator receives null instead of the version's time-travel information.
    return buildComputer(version, apiQuery, true);
  }

  /**
   * Builds a query computer that don't disable time-travel queries
   * @param version the version for which the query should be queried
   * @param apiQuery the query to execute
   * @return the query computer
   */
  public static ClickhouseQueryComputer buildComputer(
      final ClickhouseDataVersion version,
      final UnifiedApiQuery apiQuery) {
    return buildComputer(version, apiQuery, false);
  }

  /**
   * Builds a query computer
   * @param version         the version for which the query should be queried
   * @param apiQuery        the query to execute
   * @param disableTimeTravel {@code true} to force disabling time-travel
   * @return the query computer
   */
  private static ClickhouseQueryComputer buildComputer(final ClickhouseDataVersion version,
      final UnifiedApiQuery apiQuery,
      boolean disableTimeTravel) {
    // buildSqlGenerator casts this flavor to ClickhouseSqlFlavor. The configuration must therefore
    // provide that type, or generation fails with a ClassCastException.
    return new ClickhouseQueryComputer(version.getConfiguration().getSqlFlavor(), apiQuery,
        version, disableTimeTravel);
  }

  @Override
  protected ComputedQueryWithNamedParameters buildComputedQuery(
      SqlResultModel resultModel,
      ExecutableQueryWithNamedParameters executableQuery) {
    return new ComputedQueryWithNamedParameters(resultModel, executableQuery);
  }

  @Override
  protected ClickhouseSqlSelectGenerator buildSqlGenerator(UnifiedApiQuery apiQuery) {
    return new ClickhouseSqlSelectGenerator(
        (ClickhouseSqlFlavor) sqlFlavor,
        this.version.getDatabaseSchema(),
        apiQuery.getBaseTableName(),
        disableTimeTravel?  null : this.version.getTimeTravelInformation());
  }
}
