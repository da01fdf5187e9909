/*
 * Builds SQL with the dialect from DremioSqlDialectProvider, wrapped in SplitSqlDialectAdapter,
 * and runs it against the tables created by PgTestTables. The query filters on a day range and a
 * desk list, groups by desk, and computes a row count and a maximum price. The test checks both
 * the generated SQL text and the single result row.
 */
package com.ixdaro.database.jdbcdremio.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.jdbc.PgTestTables;
import com.ixdaro.database.sql.internal.jdbc.connection.GenericJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryRunner;
import com.ixdaro.database.sql.internal.query.SplitSqlDialectAdapter;
import com.ixdaro.database.sql.internal.query.SqlAggregationSpec;
import com.ixdaro.database.sql.internal.query.SqlSelectQuery;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class DremioSqlDialectTest {

  @Test
  void dremioSqlRunsOnPostgres() throws Exception {
    // The trade table is created before the configuration is opened, and try-with-resources closes
    // the configuration at the end.
    PgTestTables.createTrades();
    try (GenericJdbcConfiguration config = PgTestTables.configuration(
        new SplitSqlDialectAdapter(new DremioSqlDialectProvider().createSqlDialect()))) {
      final JdbcQueryRunner runner =
          PgTestTables.tradeVersions(config).getMasterHead().getQueryRunner();
      // The desk value B' contains a quote, which the generated literal must double, as the later
      // check on 'B''' shows.
      final SqlSelectQuery query = SqlSelectQuery.builder().baseTable("trade")
          .condition(BaseConditions.and(
              BaseConditions.greaterOrEqual(FieldPath.of("day"), LocalDate.of(2024, 1, 3)),
              BaseConditions.in(FieldPath.of("desk"), "A", "B'")))
          .selectedFields(List.of(AliasedField.fromFieldName("desk")))
          .aggregations(List.of(new SqlAggregationSpec("n", "COUNT", List.of()),
              new SqlAggregationSpec("p", "MAX", List.of(FieldPath.of("price")))))
          .build();

      final String sql = runner.compute(query).getSql();
      assertTrue(sql.contains("FROM \"sql_area_test\".\"trade\""), sql);
      // The date operand is written as a TO_DATE call on a quoted string rather than as a bound
      // parameter.
      assertTrue(sql.contains("TO_DATE('2024-01-03', 'yyyy-MM-DD')"), sql);
      assertTrue(sql.contains("'B'''"), sql);
      // All values are inlined as literals, so the SQL has no ? placeholders.
      assertFalse(sql.contains("?"), sql);

      final List<Object[]> rows = runner.run(query);
      // Only desk A passes both filters. It has one row with maximum price 2.5, and COUNT comes
      // back as a Long.
      assertEquals(1, rows.size());
      assertEquals(List.of("A", 1L, 2.5), List.of(rows.get(0)));
    }
  }
}
