package com.ixdaro.database.databricks.private_.query.timetravel;

import com.ixdaro.database.databricks.api.DatabricksDirectQuerySettings;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Retrieves the time-travel versions of Databricks Delta tables, skipping views.
 */
public class DatabricksTimeTravelFetcher implements ITimeTravelService.ITimeTravelVersionFetcher {

  private final DatabricksConfiguration config;

  private static final String VERSION_COLUMN = "version";
  private static final String VIEW_NAME_COLUMN = "viewName";
  private static final String TABLE_INDEX_COLUMN = "tableIndex";

  private static final Logger LOGGER =
      Logger.getLogger(DatabricksTimeTravelFetcher.class.getName());

  public DatabricksTimeTravelFetcher(DatabricksConfiguration config) {
    this.config = config;
  }

  @Override
  public DatabricksTimeTravelTableVersionInformation fetchTimeTravelInformation(
      Collection<NamedExternalTable> externalTables) {

    if (externalTables.isEmpty()) {
      throw new IxdaRoRuntimeException("The list of tables should not be empty");
    }

    if (config.getSettings()
        .timeTravelPolicy()
        .equals(DatabricksDirectQuerySettings.TimeTravelPolicy.DISABLED)) {
      return null;
    }

    final Set<ViewId> views = identifyViewsForTimeTravel(externalTables);
    switch (config.getSettings().timeTravelPolicy()) {
      case LIGHT, LAX -> {}
      case STRICT -> {
        if (!views.isEmpty()) {
          throw new IxdaRoRuntimeException(
              "You have views "
                  + views
                  + " in your data model. Databricks does not support time-travel for views. You can enable time-travel for mixed data model through "
                  + DatabricksDirectQuerySettings.class.getSimpleName()
                  + "#"
                  + DatabricksDirectQuerySettings.TimeTravelPolicy.class.getSimpleName());
        }
      }
      default ->
          throw new IxdaRoRuntimeException(
              "Unexpected time travel policy setting "
                  + config.getSettings().timeTravelPolicy());
    }

    final List<NamedExternalTable> deltaTables =
        externalTables.stream()
            .filter(
                table -> {
                  final ViewId tableAsView =
                      new ViewId(
                          table.getCatalogName(), table.getSchemaName(), table.getTableName());
                  return !views.contains(tableAsView);
                })
            .collect(Collectors.toUnmodifiableList());

    return identifyTablesTimestamps(deltaTables, views);
  }

  private Set<ViewId> identifyViews(Collection<NamedExternalTable> externalTables) {
    final Set<ViewId> viewsTracker = new HashSet<>();
    Map<String, Map<String, List<NamedExternalTable>>> tableBySchemaByCatalog =
        externalTables.stream()
            .collect(
                Collectors.groupingBy(
                    NamedExternalTable::getCatalogName,
                    Collectors.groupingBy(NamedExternalTable::getSchemaName)));

    final ISqlDialect sqlDialect = config.getSqlFlavor().sqlDialect();
    tableBySchemaByCatalog.forEach(
        (catalogName, tableBySchema) -> {
          tableBySchema.forEach(
              (schemaName, tablesInSchema) -> {
                final List<String> tables =
                    tablesInSchema.stream()
                        .map(NamedExternalTable::getTableName)
                        .collect(Collectors.toUnmodifiableList());

                final ExecutableQueryWithPositionalParameters query =
                    ExecutableQueryWithPositionalParameters.from(
                        sqlDialect,
                        new SqlFragment(
                            "SHOW VIEWS FROM "
                                + sqlDialect.quoteIdentifier(catalogName)
                                + "."
                                + sqlDialect.quoteIdentifier(schemaName)),
                        Map.of(),
                        config.getSettings().timeTravelDiscoveryQueryTimeout());

                try (final ResultSetHolder resultSetHolder =
                    JdbcQueryUtil.runQuery(
                        JdbcQueryUtil.buildQueryWorkerFactory(config),
                        config.getConnectionHolder(),
                        query)) {
                  final ResultSet result = resultSetHolder.getResultSet();
                  while (result.next()) {
                    final String identifiedView = result.getString(VIEW_NAME_COLUMN);
                    if (tables.contains(identifiedView)) {
                      viewsTracker.add(
                          new ViewId(
                              catalogName, schemaName, result.getString(VIEW_NAME_COLUMN)));
                    }
                  }
                } catch (SQLException e) {
                  throw new IxdaRoRuntimeException(
                      "Something went wrong when trying to identify views", e);
                }
              });
        });

    return viewsTracker;
  }

  private Set<ViewId> identifyViewsForTimeTravel(Collection<NamedExternalTable> externalTables) {
    Set<ViewId> viewsTracker = identifyViews(externalTables);

    viewsTracker.forEach(
        view ->
            LOGGER.info(
                () ->
                    "Table "
                        + view
                        + " is actually a view, which does not support time-travel on Databricks"));
    return viewsTracker;
  }

  private DatabricksTimeTravelTableVersionInformation identifyTablesTimestamps(
      List<NamedExternalTable> deltaTables, Set<ViewId> views) {
    final Map<NamedExternalTable, Integer> versionPerTable = new ConcurrentHashMap<>();
    if (deltaTables.isEmpty()) {
      return new DatabricksTimeTravelTableVersionInformation(versionPerTable, views);
    }

    final SqlFragment sqlFragment = new SqlFragment();
    boolean first = true;
    final ISqlDialect sqlDialect = config.getSqlFlavor().sqlDialect();
    final Function<NamedExternalTable, String> subQuery =
        deltaTable ->
            "SELECT "
                + deltaTables.indexOf(deltaTable)
                + " AS "
                + TABLE_INDEX_COLUMN
                + ", max("
                + VERSION_COLUMN
                + ") AS "
                + VERSION_COLUMN
                + " FROM (DESCRIBE HISTORY "
                + sqlDialect.fullyQualifiedTableName(
                    new SqlTableId(
                        deltaTable.getCatalogName(),
                        deltaTable.getSchemaName(),
                        deltaTable.getTableName()))
                + ")";
    for (NamedExternalTable table : deltaTables) {
      if (first) {
        first = false;
        sqlFragment.append(subQuery.apply(table));
      } else {
        sqlFragment.append(" UNION ALL (" + subQuery.apply(table) + ")");
      }
    }

    try {
      final ExecutableQueryWithPositionalParameters query =
          ExecutableQueryWithPositionalParameters.from(
              sqlDialect, sqlFragment, Map.of(), config.getSettings().timeTravelDiscoveryQueryTimeout());

      // Each result row is matched to its table by the index that its sub-query selects
      try (final ResultSetHolder resultSetHolder =
          JdbcQueryUtil.runQuery(
              JdbcQueryUtil.buildQueryWorkerFactory(config),
              config.getConnectionHolder(),
              query)) {
        final ResultSet result = resultSetHolder.getResultSet();
        while (result.next()) {
          versionPerTable.put(
              deltaTables.get(result.getInt(TABLE_INDEX_COLUMN)), result.getInt(VERSION_COLUMN));
        }
      }
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException("Something went wrong when retrieving the last timestamp", e);
    }

    return new DatabricksTimeTravelTableVersionInformation(versionPerTable, views);
  }

  @Data
  static class ViewId {
    private final String catalogName;
    private final String schemaName;
    private final String viewName;

    public ViewId(String catalogName, String schemaName, String viewName) {
      this.catalogName = catalogName;
      this.schemaName = schemaName;
      this.viewName = viewName;
    }
  }
}
