package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the current version of the tables of an emulated time travel: the greatest value of
 * their version column, in one query with a row per table (index, greatest version, row count).
 */
public abstract class AEmulatedTimeTravelFetcher {

  protected final Duration timeTravelQueryTimeout;

  protected AEmulatedTimeTravelFetcher(final Duration timeTravelQueryTimeout) {
    this.timeTravelQueryTimeout = timeTravelQueryTimeout;
  }

  /** @return the dialect in which the query is written (standard SQL by default) */
  protected ISqlDialect getSqlDialect() {
    return new ISqlDialect() {};
  }

  /** @return the name of the database, for the messages */
  protected abstract String getDatabaseQualifier();

  /**
   * Runs the query; its rows hold the index of the table (1), its greatest version (2) and its
   * number of rows (3).
   */
  protected abstract EmulatedTimeTravelInformation doFetchTimeTravelInformation(
      InternalEmulatedTimeTravelDescription timeTravelDescription,
      Map<Integer, NamedExternalTable> tablesByIndex,
      SqlFragment sqlFragment);

  /** @return the current version of each table of the description */
  public EmulatedTimeTravelInformation fetchTimeTravelInformation(
      final InternalEmulatedTimeTravelDescription description) {
    final ISqlDialect dialect = getSqlDialect();
    final Map<Integer, NamedExternalTable> tablesByIndex = new HashMap<>();
    final List<Map.Entry<NamedExternalTable, String>> entries =
        new ArrayList<>(description.getVersionFields().entrySet());
    if (entries.isEmpty()) {
      return new EmulatedTimeTravelInformation(description, Map.of());
    }
    final SqlFragment fragment = new SqlFragment();
    for (int i = 0; i < entries.size(); i++) {
      final NamedExternalTable table = entries.get(i).getKey();
      tablesByIndex.put(i, table);
      if (i > 0) {
        fragment.append(" UNION ALL ");
      }
      fragment
          .append(dialect.selectKeyword())
          .append(i + dialect.argumentSeparator())
          .append("MAX(" + dialect.quoteIdentifier(entries.get(i).getValue()) + ")")
          .append(dialect.argumentSeparator() + "COUNT(*) ")
          .append(dialect.fromKeyword())
          .append(table.getFqName());
    }
    return doFetchTimeTravelInformation(description, tablesByIndex, fragment);
  }
}
