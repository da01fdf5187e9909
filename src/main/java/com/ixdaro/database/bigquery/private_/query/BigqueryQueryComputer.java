/*
 * Builds BigQuery SQL for a unified API query by plugging a BigQuery select generator and a
 * named-parameter computed query into the shared AQueryComputer base. Callers go through
 * buildComputer, which takes the SQL flavor from the data version's configuration. The
 * package-private overload can switch off time travel, in which case the generator gets null
 * instead of the version's time-travel information.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.AQueryComputer;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.version.ISqlDataVersion;

public class BigqueryQueryComputer
    extends AQueryComputer<ComputedQueryWithNamedParameters, ExecutableQueryWithNamedParameters> {

  /**
   * When true, buildSqlGenerator passes null time-travel information to the generator; the public
   * factory always sets it to false.
   */
  final boolean disableTimeTravel;

  private BigqueryQueryComputer(
      ISqlFlavor sqlFlavor,
      UnifiedApiQuery apiQuery,
      ISqlDataVersion version,
      boolean disableTimeTravel) {
    super(sqlFlavor, apiQuery, version);
    this.disableTimeTravel = disableTimeTravel;
  }

  public static BigqueryQueryComputer buildComputer(
      BigqueryDataVersion version, UnifiedApiQuery apiQuery) {
    return buildComputer(version, apiQuery, false);
  }

  static BigqueryQueryComputer buildComputer(
      BigqueryDataVersion version, UnifiedApiQuery apiQuery, boolean disableTimeTravel) {
    return new BigqueryQueryComputer(
        version.getConfiguration().getSqlFlavor(), apiQuery, version, disableTimeTravel);
  }

  @Override
  protected BigquerySqlSelectGenerator buildSqlGenerator(UnifiedApiQuery apiQuery) {
    // The base table name comes from each query, while the schema and time-travel data come from
    // the data version.
    return new BigquerySqlSelectGenerator(
        sqlFlavor,
        version.getDatabaseSchema(),
        apiQuery.getBaseTableName(),
        disableTimeTravel ? null : version.getTimeTravelInformation());
  }

  @Override
  protected ComputedQueryWithNamedParameters buildComputedQuery(
      SqlResultModel resultModel, ExecutableQueryWithNamedParameters executableQuery) {
    return new ComputedQueryWithNamedParameters(resultModel, executableQuery);
  }
}
